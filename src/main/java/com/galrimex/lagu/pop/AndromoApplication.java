package com.galrimex.lagu.pop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

@SuppressWarnings("WeakerAccess")
public class AndromoApplication extends AirBopApplication {
    @SuppressWarnings("FieldCanBeLocal")
    private a squareHelper;
    private static Resources resources;

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Returns null until onCreate has run, since the field is only assigned there.
     */
    public static Context getAppContext() {
        return AndromoApplication.appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installed right after the base context is attached, before onCreate, so that classes
        // loaded later can be found.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        squareHelper = a.a;

        resources = getResources();
        appContext = getApplicationContext();

        // Fire up singletons
        // Reading the holder forces the settings singleton to be created before Flurry and the ad
        // manager start.
        AppSettings appSettings = AppSettings.Holder.INSTANCE;

        com.flurry.android.a.a("5.0.11");

        // Configure and start Flurry analytics
        final com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();

        builder.b = false;
        builder.c = 2;
        com.flurry.android.a.a_2.a = new FlurryListener();

        // Flurry is configured with crash reporting off and log level 2, and takes its listener
        // from a static field set just above.
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f,
                builder.g, builder.h, this, "FLURRY_API_KEY");

        AdManager.initialize();

        // Fire up more singletons
        // Reading the holder creates the analytics singleton after Flurry has started.
        //noinspection UnusedAssignment
        Analytics analytics = Analytics.Holder.INSTANCE;
    }
}
