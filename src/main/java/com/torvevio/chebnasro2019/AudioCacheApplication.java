/*
 * Hands the application Context to ConnectivityChecker once, when the process starts, so that its
 * later network checks have a Context to use.
 */
package com.torvevio.chebnasro2019;

import android.app.Application;

/** The app's Application: hands ConnectivityChecker its Context when the app starts. */
public class AudioCacheApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
