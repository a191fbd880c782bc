/*
 * Reports that track info could not be loaded, with the outer screen as the toast's context, after
 * closing dialog 3.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

final class Audio304480_UnableToLoadTrackInfoTask implements Runnable {
    final Audio304480 audio;

    Audio304480_UnableToLoadTrackInfoTask(Audio304480 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3, then shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
