// Stand-in for the support library's AlertDialog: a framework AlertDialog, and a Builder with the
// short member names this code calls, each setting the dialog's part through the framework.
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

        /** Lets back and a touch outside cancel the dialog. */
        public Builder a() {
            dialog.setCancelable(true);
            return this;
        }

        /** The dialog's content view. */
        public Builder a(View view) {
            dialog.setView(view);
            return this;
        }

        /** The message text. */
        public Builder b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** An OK button (BUTTON_POSITIVE) that calls the listener. */
        public Builder a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** A Cancel button (BUTTON_NEGATIVE) that calls the listener. */
        public Builder b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** Called when the dialog is cancelled. */
        public Builder a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** The built dialog, not shown yet. */
        public AlertDialog b() {
            return dialog;
        }
    }
}
