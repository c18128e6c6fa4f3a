/*
 * Keeps the application Context in a static field when the process starts, so that code without
 * its own Context can reach app storage and resources.
 */
package com.bravotra.aasongs;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context from the app's start, for the helpers that have no Context of
 * their own (NetworkUtils, AudioCacheMap).
 */
public class AasongsApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application Context lives as long as the process, so holding it statically does not
        // keep any screen alive.
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run. Callers such as AudioCacheMap.getCacheDir depend on the
     * Application being created first.
     */
    static Context getContext() {
        return context;
    }
}
