package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    static private Context appContext;
    static private Resources appResources;
    private a analyticsHandle;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so the base context is attached; classes outside the main dex file can
        // be loaded only from here on.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        analyticsHandle = a.a;

        // Application-wide resources needed by objects or methods that are not directly given a Context or Resources object
        appResources = getResources();
        // Set only in onCreate, so any static reader running earlier sees null.
        appContext = getApplicationContext();

        // Reading the singleton instance makes sure it is created at startup
        StartupInitializer startupInitializer = StartupInitializer.Holder.INSTANCE;

        // Flurry initialization - start
        // Configure Flurry
        FlurryAgent.setVersionName("5.0.13");

        FlurryAgent.Builder flurry = new FlurryAgent.Builder();
        flurry.logEnabled = false;
        flurry.logLevel = Log.VERBOSE;
        FlurryAgent.Builder.listener = new FlurryListener();

        // Initialise Flurry
        FlurryAgent.init(FlurryAgent.Builder.listener, flurry.logEnabled, flurry.logLevel, flurry.continueSessionMillis,
                flurry.captureUncaughtExceptions, flurry.pulseEnabled, flurry.performanceMetrics, flurry.flags, this,
                "YOUR_FLURRY_API_KEY");
        // Flurry initialization - end

        AdManager.initialize();

        // Read after the Flurry and ad setup, so this singleton is created only once both have
        // run.
        LateInitializer lateInitializer = LateInitializer.Holder.INSTANCE;
    }

    /**
     * Null until this application's onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

}
