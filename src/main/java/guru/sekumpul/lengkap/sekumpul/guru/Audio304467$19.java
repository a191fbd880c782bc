package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

final class Audio304467$19 implements Runnable {
    final Audio304467 audio;

    Audio304467$19(Audio304467 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a toast instead of any info.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
