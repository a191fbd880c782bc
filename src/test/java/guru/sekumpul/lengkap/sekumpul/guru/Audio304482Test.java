/*
 * Drives the Audio304482 player screen through a PlayerScreenRun, like the tests of the other
 * player screen, but with its own rows and values. Before each test a fresh run opens the screen,
 * and after it the run is closed. The trackInfo helper opens the track-info dialog for a row,
 * waits for it and dismisses it, so several rows can be checked in one test. The tests cover
 * refresh, playback and seeking, kept modes, info from tags, a missing asset or a live stream,
 * setting all three sound types, sharing, and rotation.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static guru.sekumpul.lengkap.sekumpul.guru.PlayerScreenRun.text;
import static guru.sekumpul.lengkap.sekumpul.guru.PlayerScreenRun.toast;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Audio304482 player screen, opened from the launcher and run with its services (PlayerScreenRun). */
@RunWith(RobolectricTestRunner.class)
public class Audio304482Test {
    private PlayerScreenRun<Audio304482> run;
    private Audio304482 screen;

    @Before
    public void open() throws Exception {
        run = new PlayerScreenRun<>(Audio304482.class);
        screen = run.open();
    }

    @After
    public void close() {
        run.close();
    }

    @Test
    public void listsItsPlaylistAndRefreshExpandsItAgain() {
        // The action bar carries this screen's own title.
        assertEquals("Audio player 2", screen.getActionBar().getTitle());
        assertEquals(asList("Tone 440 Hz*", "Tone 660 Hz", "Remote tone", "Live stream"), run.rowTitles());
        // Edits row 1 in place, so the restored title shows the refresh loaded the playlist again.
        run.item(1).title = "Changed";
        Menu menu = shadowOf(screen).getOptionsMenu();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        run.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Tone 660 Hz", run.rowTitles().get(1));
    }

    @Test
    public void playsPausesSkipsAndSeeks() {
        run.rows().get(1).performClick();
        // 2500 ms of playback shows as 0:02; whole seconds only.
        run.idle(2500);
        assertEquals(asList("Tone 660 Hz", "0:02", "2:05"),
                asList(run.text(R.id.track_title), run.text(R.id.time_current), run.text(R.id.time_total)));
        assertTrue(run.showing(R.id.pause) && !run.showing(R.id.play));
        assertEquals("Tone 660 Hz*", run.rowTitles().get(1));

        run.click(R.id.pause);
        assertTrue(run.service.isPaused() && run.showing(R.id.play));
        // Play after pause resumes at the same position rather than from the start.
        run.click(R.id.play);
        assertTrue(run.service.isPlaying());
        assertEquals("0:02", run.text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user drag (fromUser true) to 90000 ms, shown as 1:30 once pending work runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        run.run();
        assertEquals(90000, run.service.getCurrentPosition());
        assertEquals("1:30", run.text(R.id.time_current));

        run.click(R.id.next);
        assertEquals("Remote tone", run.text(R.id.track_title));
        run.click(R.id.prev);
        assertEquals("Tone 660 Hz", run.text(R.id.track_title));
        run.menu(R.id.stop);
        // Stop leaves the service stopped and shows the play button again.
        assertTrue(run.service.isStopped() && run.showing(R.id.play));
    }

    @Test
    public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenuAndAreKept() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        Object off = shuffle.getColorFilter();
        // The first tap turns shuffle on, with a toast and a changed indicator filter.
        run.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertNotEquals(off, shuffle.getColorFilter());
        run.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        run.menu(R.id.repeat_mode_all);
        // Playing a row and running pending work lets the modes be read back from the service.
        run.rows().get(0).performClick();
        run.run();
        assertEquals(asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                asList(run.service.getShuffleMode(), run.service.getRepeatMode()));

        // Closes the screen and runs its pending work, so its saved modes are there when the next
        // screen opens.
        run.controller.pause().stop().destroy();
        run.run();
        screen = run.open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly so the menu check marks are set from the restored modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        run.menu(R.id.shuffle_mode_off);
        // From repeat-all, a tap on the repeat indicator turns repeat off.
        run.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        assertEquals(asList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF),
                asList(run.service.getShuffleMode(), run.service.getRepeatMode()));
    }

    /**
     * Opens the info dialog for a row, waits until its title view exists, then dismisses it and
     * returns it so its texts can still be read.
     */
    private Dialog trackInfo(int row) throws InterruptedException {
        screen.removeDialog(2); // Robolectric prepares a dialog only when it makes it
        run.pick(row, R.string.audio_context_menu_track_info);
        // The dialog appears only after pending work, so the run waits for one with a title view.
        Dialog info = run.await(dialog -> dialog.findViewById(R.id.title_text) != null);
        info.dismiss();
        return info;
    }

    @Test
    public void showsTrackInfoOfAFileAndALiveStreamOrSaysItCannot() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(run.source("tone_440.wav"), METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(run.source("tone_440.wav"), METADATA_KEY_ALBUM, "Record");
        Dialog info = trackInfo(0); // the tags, through TrackInfoHandler
        assertEquals(asList("Tone 440 Hz", "Band", "Record", null, null),
                asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.shoutcast_text)));
        // The description comes from the item itself, not from the tags.
        assertTrue(text(info, R.id.description_text).startsWith("Placeholder track: a half-second 440 Hz"));

        run.item(1).uri = "missing.wav"; // an asset that can't be opened: the item alone (ShowTrackInfoTask)
        info = trackInfo(1);
        // The item's title alone: no tags can be read from a missing asset.
        assertEquals(asList("Tone 660 Hz", null), asList(text(info, R.id.title_text), text(info, R.id.artist_text)));

        // Status page fields give 5 listeners, online, 20 peak, 50 allowed, 4 unique, 64 kbit/s
        // and the song, as the asserts below read them.
        run.item(3).uri = run.serve("/7.html", "<body>5,1,20,50,4,64,Now On Air</body>") + "/stream";
        info = trackInfo(3); // the stream's status, through TrackLoadListener
        assertEquals("Live stream\n\nNow On Air", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
                + "Most listeners allowed: 50\nBitrate: 64 kbit/s", text(info, R.id.shoutcast_text));

        run.close(); // no status page: the plain title, and the stream is marked as failed
        info = trackInfo(3);
        assertEquals(asList("Live stream", null), asList(text(info, R.id.title_text), text(info, R.id.shoutcast_text)));
        assertEquals(run.item(3).uri, screen.failedTrackUri);

        screen.showDialog(3); // nothing to fetch (UnableToLoadTrackInfoTask)
        // Running pending work lets dialog 3's task give its failure toast.
        run.run();
        assertEquals("Unable to get track information", toast());
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings refused, so the first request must ask for write-settings and then
        // storage.
        run.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        run.pick(1, R.string.audio_context_menu_ringtone);
        run.allowSettingsThenStorage();
        run.pick(0, R.string.audio_context_menu_notification_sound); // permission held: at once
        run.pick(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", toast());
        // The remote file, unlike the live stream, can be the alarm sound.
        run.pick(2, R.string.audio_context_menu_alarm_sound);
        // Three starts from four picks, because the live stream's pick started nothing.
        assertEquals(3, run.started.size());
        // The expected type and title of each start, in the order of the picks.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] titles = {"Tone 660 Hz", "Tone 440 Hz", "Remote tone"};
        for (int i = 0; i < 3; i++) {
            Intent set = run.started.get(i);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(titles[i], ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
            assertEquals(types[i], set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        }
    }

    @Test
    public void sharesTheCurrentOrAChosenTrack() {
        // Playing row 2 makes it the current track, so the menu's share names it together with its
        // URL.
        run.rows().get(2).performClick();
        run.run();
        run.menu(R.id.share);
        assertEquals("Listening to Remote tone http://localhost:8000/tone_440.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        run.pick(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_SEND, "text/plain", "Listening to Tone 660 Hz"),
                asList(share.getAction(), share.getType(), share.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        // Makes the remote track fail to prepare, so the title shows the failure text that must
        // survive the rotation.
        ShadowMediaPlayer.addException(run.source(run.item(2).uri), new IOException("unreachable"));
        run.rows().get(2).performClick();
        run.run();
        assertEquals("Unable to play Remote tone", run.text(R.id.track_title));
        // Opens row 0's info dialog so a managed dialog is showing when the screen rotates.
        run.pick(0, R.string.audio_context_menu_track_info);
        run.await(dialog -> dialog.findViewById(R.id.title_text) != null);

        screen = run.rotate();
        assertEquals("Unable to play Remote tone", run.text(R.id.track_title));
        screen.showDialog(2); // Robolectric keeps showDialog's dialogs out of the list the framework restores
        Dialog info = ShadowDialog.getLatestDialog();
        // The re-shown dialog still holds row 0's track, not the failed one.
        assertEquals("Tone 440 Hz", text(info, R.id.title_text));
        assertTrue(text(info, R.id.description_text).startsWith("Placeholder track: a half-second 440 Hz"));
    }
}
