/*
 * Runs once per process, after the base onCreate, passing this application and a new
 * AppLaunchCallback to a.a.
 */
package com.mivorio.dev137436.app344417;

import android.app.Application;

/** Starts the analytics agent when the app starts; AppLaunchCallback logs the launch. */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        com.flurry.android.a.a(this, new AppLaunchCallback());
    }
}
