package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's setting, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /** Key of the player type setting, a PlayerType name; STREAM until set. */
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
