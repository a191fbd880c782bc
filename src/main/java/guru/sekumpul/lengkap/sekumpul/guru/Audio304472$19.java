package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

final class Audio304472$19 implements Runnable {
	final Audio304472 audio;

	Audio304472$19(Audio304472 audio) {
		this.audio = audio;
	}

    @Override
    public final void run() {
    	// Closes dialog 3 and shows a long toast. The attribution fields and dialog 2 are left
    	// untouched.
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
