package guru.sekumpul.lengkap.sekumpul.guru;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * a() is final here, so subclasses cannot give it any behaviour.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        // do nothing here
    }
}
