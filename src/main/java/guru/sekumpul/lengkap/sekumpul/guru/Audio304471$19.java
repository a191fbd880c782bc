package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

final class Audio304471$19 implements Runnable {
    final Audio304471 owner;

    Audio304471$19(Audio304471 audio304471) {
        owner = audio304471;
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
