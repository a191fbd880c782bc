// Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment
// that asks its subclass for its preferences through onCreatePreferences() when it is created.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    /** rootKey is null: the whole preference screen is shown. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
