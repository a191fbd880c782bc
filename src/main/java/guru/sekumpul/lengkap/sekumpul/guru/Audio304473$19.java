package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

final class Audio304473$19 implements Runnable {

  final Audio304473 audio;

  Audio304473$19(Audio304473 audio) { this.audio = audio; }

  /**
   * Closes dialog 3 and shows a long toast instead of the info dialog.
   */
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
