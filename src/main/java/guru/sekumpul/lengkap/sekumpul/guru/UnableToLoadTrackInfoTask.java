/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

final class UnableToLoadTrackInfoTask implements Runnable {
    private final Audio304482 audio;

    UnableToLoadTrackInfoTask(Audio304482 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
