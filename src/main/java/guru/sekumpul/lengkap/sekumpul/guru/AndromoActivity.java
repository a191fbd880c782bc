package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content through the setContentView() hook, titles the
 * action bar, and gives it an up button back to the parent screen when one can be reached.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen's parent, from its getParentClassNamesArray(), can be reached. */
    public static class ParentChecker {
        /** style is the screen's design family ("material"); each family shows the same up button. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled())
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /** Once the screen has built its views, hands it the action bar's colour (-1: none) and -1 for its text. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        boolean hasColor = getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        onToolbarSwatchReady(hasColor ? value.data : -1, -1);
    }

    /** Sets the screen's content view; called from onCreate, so views can be found right after it. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the up button shows; screens ask a ParentChecker. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens this one goes up to, the first reachable one taken. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes up by closing, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's name and kind for analytics; nothing records them. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called with the toolbar's background and text colours; -1 means the colour is not known. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled())
            actionBar.setTitle(titleId);
    }

    /** The base adds no common items of its own, so addCommonItems changes nothing here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        Intent parent = getParentIntent();
        if (!isDetailActivity() && parent != null)
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    /** What a screen keeps across a configuration change; read back by getLastNonConfigurationInstance(). */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** An intent for the first parent class that is another activity of this app, or null. */
    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        for (int i = 0; names != null && i < names.length; i++) {
            ComponentName component = new ComponentName(this, names[i]);
            if (names[i].equals(getClass().getName()))
                continue;
            try {
                getPackageManager().getActivityInfo(component, 0);
                return new Intent().setComponent(component);
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app; try the next name
            }
        }
        return null;
    }
}
