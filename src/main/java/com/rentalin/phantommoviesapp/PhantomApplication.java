/*
 * Calls Reports.install once as the process starts, before any activity's onCreate, so crashes
 * from then on are saved.
 */
package com.rentalin.phantommoviesapp;

import android.app.Application;

import com.rentalin.phantommoviesapp.reporting.Reports;

public class PhantomApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Reports.get(this).install();
    }
}
