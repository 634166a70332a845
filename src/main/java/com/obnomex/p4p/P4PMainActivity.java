/*
 * Main activity that asks the app to initialize its services after the base activity's setup.
 */
package com.obnomex.p4p;

import android.os.Bundle;

public class P4PMainActivity extends P4PActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().initializeServices(this);
    }
}
