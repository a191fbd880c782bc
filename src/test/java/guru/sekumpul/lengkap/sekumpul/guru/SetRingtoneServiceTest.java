/*
 * Starts SetRingtoneService with an asset track and a ringtone type, as the player screens do, and
 * waits for its single broadcast through a receiver registered for RINGTONE_SET and ERROR. For a
 * readable asset it checks, for each of the three types in turn, the media store insert, the bytes
 * copied into it and the new default sound. For a missing asset it checks the error broadcast and
 * that nothing was inserted or set as the default.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService started as the player screens start it, its broadcasts taken as they listen. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread; setAs removes each entry it returns, so each call
     * starts from an empty list.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Starts the service for the asset track and waits for its broadcast. */
    private Intent setAs(String asset, int type) throws InterruptedException {
        // An asset track, so the service reads it from the app's assets.
        AudioItem item = new AudioItem("Tone", asset, null, AudioItem.TrackType.ASSET_FILE);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // A fresh service is built for each call, so start id 1 is used every time.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits up to 20 seconds, idling the main looper so that the broadcast is delivered, and
        // stops as soon as one arrives.
        for (long end = System.currentTimeMillis() + 20000; received.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one broadcast per start; a second one would fail here.
        assertEquals(1, received.size());
        Intent result = received.remove(0);
        // The default of -1 matches no type, so a missing extra fails the check.
        assertEquals(type, result.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        return result;
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        byte[] tone;
        try (InputStream in = app.getAssets().open("tone_440.wav")) {
            tone = in.readAllBytes();
        }
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < types.length; i++) {
            // The test expects the i-th insert to get row id i + 1 under the external audio uri,
            // e.g. the alarm, third, at .../3.
            Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Whatever the service writes to that entry lands in copy, which is then compared with
            // the asset's bytes.
            resolver.registerOutputStream(entry, copy);

            assertEquals(SetRingtoneService.RINGTONE_SET, setAs("tone_440.wav", types[i]).getAction());
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertArrayEquals(tone, copy.toByteArray());
            // Insert statements build up across the loop, so get(i) is this round's insert.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertTrue(values.getAsBoolean(kinds[i]));
            // Each type goes to its own folder, in the same order as types and kinds.
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("tone_440.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        }
    }

    @Test
    public void unreadableTrackGivesErrorAndLeavesTheDefault() throws Exception {
        Intent result = setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.ERROR, result.getAction());
        assertNotNull(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        // A fresh environment has no default ringtone, and it stays null after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The failure happens before any media store entry is inserted.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
