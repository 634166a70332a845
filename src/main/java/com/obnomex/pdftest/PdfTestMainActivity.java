/*
 * Main screen: sets the main layout and adds the PDF list fragment to mainContainer only on first
 * creation. On recreation the fragment manager restores the existing fragment, so the
 * savedInstanceState check prevents a duplicate. onSaveInstanceState only calls super.
 */
package com.obnomex.pdftest;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4plib.R;

public class PdfTestMainActivity extends PdfTestActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        if (savedInstanceState == null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.mainContainer, new PdfListFragment());
            transaction.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
