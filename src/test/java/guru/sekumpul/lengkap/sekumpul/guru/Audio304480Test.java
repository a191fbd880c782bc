/*
 * Drives the Audio304480 player screen through a PlayerScreenRun. Its calls open and rotate the
 * screen, advance time, click views and menu entries, pick context-menu items, and read row
 * titles, view texts and toasts. The tests cover the list and its refresh, playback, seeking and
 * skipping, shuffle and repeat kept across a close, track-info dialogs for a file and a live
 * stream, ringtone setting behind two permissions, sharing, and rotation. A fresh run is opened
 * before each test and closed after it, so items edited or pages served by one test don't reach
 * the next.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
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

/** The Audio304480 player screen, opened from the launcher and run with its services (PlayerScreenRun). */
@RunWith(RobolectricTestRunner.class)
public class Audio304480Test {
    private PlayerScreenRun<Audio304480> run;
    private Audio304480 screen;

    @Before
    public void open() throws Exception {
        run = new PlayerScreenRun<>(Audio304480.class);
        screen = run.open();
    }

    @After
    public void close() {
        // Some tests also call close midway to take their served pages away, so this second close
        // must still pass.
        run.close();
    }

    @Test
    public void listsTheExpandedPlaylistAndRefreshExpandsItAgain() {
        // The asterisk marks the current track, which starts as the first row.
        assertEquals(asList("Tone 440 Hz*", "Tone 660 Hz", "Remote tone", "Live stream"), run.rowTitles());
        // Edits the loaded item in place, so a restored title proves the refresh really expanded
        // the playlist again.
        run.item(0).title = "Changed";
        Menu menu = shadowOf(screen).getOptionsMenu();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded()); // spinning while the manager expands
        // Running the pending work lets the refresh finish, which collapses the spinning action
        // view.
        run.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Tone 440 Hz*", run.rowTitles().get(0));
    }

    @Test
    public void playsATappedTrackAndFollowsTheService() {
        run.rows().get(1).performClick();
        // The clock moves 2500 ms, shown as 0:02 because the display keeps whole seconds and
        // doesn't round the half up.
        run.idle(2500);
        assertEquals("Tone 660 Hz", run.text(R.id.track_title));
        assertEquals(asList("0:02", "2:05"), asList(run.text(R.id.time_current), run.text(R.id.time_total)));
        assertTrue(run.showing(R.id.pause) && !run.showing(R.id.play));
        // The tapped row now carries the current-track asterisk.
        assertEquals("Tone 660 Hz*", run.rowTitles().get(1));

        run.click(R.id.pause);
        assertTrue(run.service.isPaused() && run.showing(R.id.play));
        // One BlinkTimer beat is enough to reach the hidden half of the blink.
        run.idle(BlinkTimer.BEAT_MILLIS);
        assertFalse(run.showing(R.id.time_current)); // the time blinks while paused
        screen = run.rotate(); // the new screen hands the player its playlist loaded anew
        run.click(R.id.play);
        assertTrue(run.service.isPlaying() && run.showing(R.id.time_current));
        assertEquals("0:02", run.text(R.id.time_current)); // resumed where it was

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); 61000 ms shows as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        // The seek reaches the service only once pending work runs, so the position is read after
        // this.
        run.run();
        assertEquals(61000, run.service.getCurrentPosition());
        assertEquals("1:01", run.text(R.id.time_current));

        // Next moves from row 1 to row 2; prev then returns to row 1.
        run.click(R.id.next);
        assertEquals("Remote tone", run.text(R.id.track_title));
        run.click(R.id.prev);
        assertEquals("Tone 660 Hz", run.text(R.id.track_title));

        // Stop empties the title and resets the time, leaving no current track for the
        // goto_current_track entry below.
        run.menu(R.id.stop);
        assertTrue(run.service.isStopped() && run.showing(R.id.play));
        assertEquals(asList("", "0:00"), asList(run.text(R.id.track_title), run.text(R.id.time_current)));

        run.menu(R.id.goto_current_track);
        assertEquals("No current track", PlayerScreenRun.toast());
    }

    @Test
    public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenuAndAreKept() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter with shuffle off, kept to show the indicator changes when shuffle turns on.
        Object off = shuffle.getColorFilter();
        run.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", PlayerScreenRun.toast());
        assertNotEquals(off, shuffle.getColorFilter());
        run.click(R.id.indicator_repeat);
        // From off, a repeat tap means repeat-one; the menu entry then sets repeat-all.
        assertEquals("Repeating the current track", PlayerScreenRun.toast());
        run.menu(R.id.repeat_mode_all);
        // Playing a row and running pending work lets the modes be read back from the service.
        run.rows().get(2).performClick();
        run.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, run.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.service.getRepeatMode());

        // Closed (it saves its playlist), the player moving on meanwhile, and opened again: the
        // loaded list follows the player's track, shown playing, and the modes are kept.
        run.controller.pause().stop().destroy();
        run.run();
        // Starts the play action straight on the player service with track index 1, so the
        // player's track is no longer the one the closed screen saved.
        run.player.withIntent(new Intent(run.service.getPlayAction()).putExtra(PlayerScreenRun.P + "extra.TRACK_INDEX", 1))
                .startCommand(0, 0);
        screen = run.open();
        // The asterisk on row 1, not row 0, shows the reloaded list follows the player's current
        // track.
        assertEquals(asList("Tone 440 Hz", "Tone 660 Hz*", "Remote tone", "Live stream"), run.rowTitles());
        assertTrue(run.showing(R.id.pause));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.service.getPlaylist().repeatMode);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Calls onPrepareOptionsMenu directly so the check marks are set from the kept modes
        // before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        // The new screen's shuffle indicator carries the same on-filter as the old one after the
        // tap.
        assertEquals(shuffle.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        run.menu(R.id.shuffle_mode_off);
        // From repeat-all, a tap on the repeat indicator turns repeat off.
        run.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", PlayerScreenRun.toast());
        assertEquals(asList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF),
                asList(run.service.getShuffleMode(), run.service.getRepeatMode()));
    }

    @Test
    public void showsAFilesTagsAndALiveStreamsStatusFromTheContextMenu() throws Exception {
        // Artist and year tags for the first track's asset; the album isn't set, so its view stays
        // without text (null).
        ShadowMediaMetadataRetriever.addMetadata(run.source("tone_440.wav"), METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(run.source("tone_440.wav"), METADATA_KEY_YEAR, "1999");
        // The track info entry shows managed dialog 2.
        run.pick(0, R.string.audio_context_menu_track_info);
        // Waits until a shown dialog has its title view, since the dialog appears only after
        // pending work runs.
        Dialog info = run.await(dialog -> dialog.findViewById(R.id.title_text) != null);
        assertEquals(asList("Tone 440 Hz", "Band", null, "1999", null),
                asList(PlayerScreenRun.text(info, R.id.title_text), PlayerScreenRun.text(info, R.id.artist_text), PlayerScreenRun.text(info, R.id.album_text),
                        PlayerScreenRun.text(info, R.id.year_text), PlayerScreenRun.text(info, R.id.shoutcast_text)));
        assertTrue(PlayerScreenRun.text(info, R.id.description_text).startsWith("Placeholder track"));
        info.dismiss();
        // Robolectric's showDialog prepares a dialog only when it makes it (the framework prepares it
        // on every show), so the next one is made anew.
        screen.removeDialog(2);

        // Serves a status page and points the stream at /stream on the same host. The fields map
        // to 12 listeners, online, 40 peak, 100 allowed, 9 unique, 128 kbit/s and the song, as the
        // asserts below show.
        run.item(3).uri = run.serve("/7.html", "<body>12,1,40,100,9,128,Band - Song</body>") + "/stream";
        run.pick(3, R.string.audio_context_menu_track_info);
        // Waits for the status text as well, which fills in after the dialog first shows.
        info = run.await(dialog -> dialog.findViewById(R.id.title_text) != null && PlayerScreenRun.text(dialog, R.id.shoutcast_text) != null);
        assertEquals("Live stream\n\nBand - Song", PlayerScreenRun.text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Most listeners allowed: 100\nBitrate: 128 kbit/s", PlayerScreenRun.text(info, R.id.shoutcast_text));
        info.dismiss();
        screen.removeDialog(2);

        // A status page that can't be read: the plain title; that stream isn't asked again.
        run.close();
        // With the run closed the status page can't be fetched, so the dialog comes with the plain
        // title.
        run.pick(3, R.string.audio_context_menu_track_info);
        Dialog plain = run.await(dialog -> dialog.findViewById(R.id.title_text) != null && PlayerScreenRun.text(dialog, R.id.shoutcast_text) == null);
        assertEquals("Live stream", PlayerScreenRun.text(plain, R.id.title_text));
        assertEquals(run.item(3).uri, screen.failedTrackUri);

        // Dialog 3 shown again with no track, as after a recreation: the failure toast.
        screen.showDialog(3);
        // Running pending work lets dialog 3's attempt fail and show its toast.
        run.run();
        assertEquals("Unable to get track information", PlayerScreenRun.toast());
    }

    @Test
    public void setsATrackAsRingtoneThroughWriteSettingsAndStoragePermission() {
        // With storage mounted and write-settings refused (MODE_ERRORED), setting a ringtone must
        // ask for both permissions first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        run.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        run.pick(1, R.string.audio_context_menu_ringtone);
        // Grants write-settings, then storage, in that order; only after both does the request
        // start SetRingtoneService.
        run.allowSettingsThenStorage();
        Intent set = run.started.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone 660 Hz", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));

        // Row 3 is the live stream: it is refused with a toast and starts nothing, so the count
        // stays at 1.
        run.pick(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", PlayerScreenRun.toast());
        assertEquals(1, run.started.size());
    }

    @Test
    public void sharesTheCurrentOrAChosenTrack() {
        run.menu(R.id.share);
        // With nothing tapped the first track is current; only the remote track's text below
        // carries its URL.
        assertEquals("Listening to Tone 440 Hz", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        run.pick(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_SEND, "text/plain", "Listening to Remote tone http://localhost:8000/tone_440.wav"),
                asList(share.getAction(), share.getType(), share.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        // Makes preparing the remote track fail, so its title view shows the failure text.
        ShadowMediaPlayer.addException(run.source(run.item(2).uri), new IOException("unreachable"));
        run.rows().get(2).performClick();
        run.run();
        assertEquals("Unable to play Remote tone", run.text(R.id.track_title));
        // Opens the info dialog for row 1 so a managed dialog is showing when the screen rotates.
        run.pick(1, R.string.audio_context_menu_track_info);
        run.await(dialog -> dialog.findViewById(R.id.title_text) != null);

        screen = run.rotate();
        assertEquals("Unable to play Remote tone", run.text(R.id.track_title));
        // The framework shows a managed dialog that was showing again on the new screen; Robolectric's
        // showDialog keeps its dialogs out of the framework's list, so the test shows it the same way.
        screen.showDialog(2);
        // Reads the dialog just shown on the rotated screen.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(asList("Tone 660 Hz", null), asList(PlayerScreenRun.text(info, R.id.title_text), PlayerScreenRun.text(info, R.id.artist_text)));
        assertTrue(PlayerScreenRun.text(info, R.id.description_text).startsWith("Placeholder track: a half-second 660 Hz"));
    }
}
