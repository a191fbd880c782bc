package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

final class Audio304468$19 implements Runnable {
    final Audio304468 owner;

    Audio304468$19(Audio304468 audio304468) {
        owner = audio304468;
    }

    /**
     * Closes dialog 3 and tells the user that track info could not be fetched.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
