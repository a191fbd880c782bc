package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

final class Audio304480$19 implements Runnable {
    final Audio304480 this$0;

    Audio304480$19(Audio304480 audio304480) {
        this.this$0 = audio304480;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
