package guru.sekumpul.lengkap.sekumpul.guru;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * onCreatePreferences() is final here, so subclasses cannot give it any behaviour.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // do nothing here
    }
}
