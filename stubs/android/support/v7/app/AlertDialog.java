// Stand-in for the support library's AlertDialog: a framework AlertDialog, and a Builder with the
// members this code calls, each setting the dialog's part through the framework.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        /** Whether back and a touch outside cancel the dialog. */
        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /** The dialog's content view. */
        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        /** The message text. */
        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** A BUTTON_POSITIVE with the given text that calls the listener. */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /** A BUTTON_NEGATIVE with the given text that calls the listener. */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /** Called when the dialog is cancelled. */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** The built dialog, not shown yet. */
        public AlertDialog create() {
            return dialog;
        }
    }
}
