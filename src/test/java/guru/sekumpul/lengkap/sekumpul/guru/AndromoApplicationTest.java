/*
 * Checks that starting the app under Robolectric installs AndromoApplication as the application
 * and exposes that same object as the shared app context. It also checks that both initializer
 * holders are filled, that the Flurry builder's listener is a FlurryListener, and that AdManager
 * has been initialized.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {
    @Test
    public void startsWithSingletonsAnalyticsAndAds() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
        assertNotNull(StartupInitializer.Holder.INSTANCE);
        assertNotNull(LateInitializer.Holder.INSTANCE);
        assertTrue(com.flurry.android.FlurryAgent.Builder.listener instanceof FlurryListener);
        assertTrue(AdManager.initialized);
    }
}
