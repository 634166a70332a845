/*
 * Base activity that ties a StorageManager listener to its lifecycle: the listener is created in
 * onCreate, started in onStart and stopped in onStop, each after the superclass call.
 */
package com.obnomex.p4p.compat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.StorageManager;

public class P4PPdfReaderBaseActivityBase extends AppCompatActivity {
    protected StorageManager.StorageEventListener readerSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which dereferences it.
        readerSession = StorageManager.createListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        readerSession.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        readerSession.stop();
    }
}
