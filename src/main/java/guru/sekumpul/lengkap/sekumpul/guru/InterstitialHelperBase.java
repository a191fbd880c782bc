package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Static state lets the receiver and other code share the paused item without holding an instance.
 */
public abstract class InterstitialHelperBase {
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null)
				if ("guru.sekumpul.lengkap.sekumpul.guru.broadcast.STATE_CHANGED".equals(intent.getAction())) {
					String stateName = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.STATE");
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Paused:
							// Only the first Paused broadcast after resumePending is set captures
							// the item. Later pauses leave currentItem unchanged.
							if (resumePending) {
								currentItem = intent.getParcelableExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.CURRENT_ITEM");
								resumePending = false;
							}
							break;
					}
				}
		}
	}

	/** Item that was current when playback was paused. */
	static AudioItem currentItem;

	/** Set when the current item should be captured on the next pause. */
	static boolean resumePending;

	static AudioServiceReceiver audioServiceReceiver;
}
