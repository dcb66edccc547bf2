/*
 * Main screen: each time it is created, it asks Reports to show the crash-reporting notice, which
 * stays until acknowledged.
 */
package com.rentalin.phantommoviesapp;

import android.app.Activity;
import android.os.Bundle;

import com.rentalin.phantommoviesapp.reporting.Reports;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Reports.get(this).showNotice(this);
    }
}
