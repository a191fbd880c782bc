/*
 * Tests the launcher MainActivity: the entries its ListView shows and its title, a drawing of its
 * window saved to a PNG, what tapping the entries starts, and Up navigation from a screen back to
 * it. The static open and tap helpers are also used by PlayerScreenRun to open a player screen
 * from its entry. NATIVE graphics mode makes drawing the decor view paint real pixels into the
 * bitmap.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (README "Start"): runs the launcher, leaves target/launcher.png and prints its entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The launcher's list is taken to be the first child of the content frame.
     */
    static ListView open(MainActivity launcher) {
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The row view at the position is clicked with the position as its id; the activity started is
     * returned, or null if none was.
     */
    static Intent tap(MainActivity launcher, int position) {
        ListView list = open(launcher);
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void startListsTheEntriesAndOpensTheTappedScreen() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = open(launcher);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            texts.append(list.getItemAtPosition(i)).append('\n');
        System.out.print("Launcher entries:\n" + texts);
        // The entries and their order are fixed; any added, renamed or reordered entry fails this
        // check.
        assertEquals("About\nRate this app\nCheck for updates\nAudio player\nAudio player 2\nPlaylist 1\nPlaylist 2\nPlaylist 3\nPlaylist 4\nPlaylist 5\n", texts.toString());
        assertEquals("Sekumpul Guru", launcher.getActionBar().getTitle());

        View screen = launcher.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is not there.
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/launcher.png");

        // The first entry opens the about screen.
        assertEquals(Html85218.class.getName(), tap(launcher, 0).getComponent().getClassName());
    }

    @Test
    public void storeLinksOpenTheStoreOrFallBackToTheWeb() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rate entry opens the store page for the app's own package.
        assertEquals(Uri.parse("market://details?id=guru.sekumpul.lengkap.sekumpul.guru"), tap(launcher, 1).getData());

        // No store app: only a browser answers, so the web address opens.
        String web = "http://play.google.com/store/apps/details?id=guru.sekumpul.lengkap.sekumpul.guru";
        // Only the web URL resolves, to this browser entry; with checkActivities(true) the store
        // intent fails, and the update entry falls back to the web address.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(launcher.getApplication()).checkActivities(true);
        assertEquals(Uri.parse(web), tap(launcher, 2).getData());
    }

    @Test
    public void screensGoUpToTheLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher is the top screen, so it shows no Up arrow.
        assertEquals(0, launcher.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Html85218 screen = Robolectric.buildActivity(Html85218.class).setup().get();
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up starts the launcher with CLEAR_TOP and finishes the screen, so it returns to the
        // existing launcher rather than stacking a new one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
