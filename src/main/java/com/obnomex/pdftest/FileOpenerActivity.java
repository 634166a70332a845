/*
 * Shows the path of a file passed in by an intent and opens that file in the PDF reader when the
 * open button is tapped. onCreate turns the intent's URI into a File, copying content URIs into
 * the cache first, then binds the path label, the button and both check boxes. The click listener
 * reads the file field and the check boxes, so it depends on onCreate having run to the end.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOpenerActivity extends Activity {

    private File file;
    private CheckBox secondCheckBox;
    private CheckBox firstCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // With no intent or no data URI, onCreate returns before any layout is set, so the screen
        // stays blank and file stays null.
        if(intent == null){
            return;
        }
        final Uri uri = intent.getData();
        if(uri == null){
            return;
        }
        // A content URI is copied to a cache file; other URIs use their path.
        file = "content".equals(uri.getScheme()) ? copyToCache(uri) : new File(uri.getPath());
        setContentView(R.layout.open_file);
        pathView = (TextView) findViewById(R.id.textPath);
        pathView.setText(file.getAbsolutePath());
        openButton = (Button) findViewById(R.id.buttonOpen);
        openButton.setOnClickListener(openClickListener);
        secondCheckBox = findViewById(R.id.CheckBox02);
        firstCheckBox = findViewById(R.id.CheckBox01);
    }

    /**
     * Copies the URI's content into a new cache file in 8 KB chunks. If the resolver gives no
     * stream, or opening or reading fails with an I/O or permission error, it falls back to a File
     * built from the URI's path.
     */
    private File copyToCache(Uri uri) {
        // A folder of its own per copy: the reader reuses a loaded document of the same path and
        // keeps its thumbnails beside the file.
        final File out = new File(new File(getCacheDir(), "opened-" + System.currentTimeMillis()), "opened.pdf");
        out.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return new File(uri.getPath());
            }
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } catch (IOException | SecurityException e) {
            return new File(uri.getPath());
        }
        return out;
    }

    private TextView pathView;
    private Button openButton;

    private View.OnClickListener openClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The check boxes are read at click time, not at creation: CheckBox01 sets the
            // portrait 50% zoom and CheckBox02 the landscape one. The title is the full path.
            final PdfReader.IntentBuilder builder = PdfReader.createBuilder(FileOpenerActivity.this, file);
            builder.setPortrait50Zoom(firstCheckBox.isChecked());
            builder.setLandscape50Zoom(secondCheckBox.isChecked());
            builder.setHasMedia(true);
            builder.setTitle(file.getAbsolutePath());
            builder.start();
        }
    };

}
