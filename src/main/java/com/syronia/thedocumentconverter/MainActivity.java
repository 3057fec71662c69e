/*
 * Starts the support and analytics services once the activity is created, then ties the analytics
 * session to the activity's visible lifetime. onCreate installs Helpshift with keys read from
 * string resources and calls analytics.begin, and onStart and onStop forward to that same
 * Analytics instance.
 */
package com.syronia.thedocumentconverter;

import android.app.Activity;
import android.os.Bundle;

import com.helpshift.Helpshift;
import com.helpshift.exceptions.InstallException;

public class MainActivity extends Activity {

    Analytics analytics = new Analytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Helpshift.install(getApplication(), getString(R.string.helpshift_api_key),
                    getString(R.string.helpshift_domain), getString(R.string.helpshift_app_id));
        } catch (InstallException e) {
            // An install failure is only logged, so analytics.begin still runs and the activity
            // keeps working without Helpshift.
            e.printStackTrace();
        }
        analytics.begin(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        analytics.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        analytics.onStop();
    }
}
