package com.obnomex.baseapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the news app's start on a normal-size phone screen of 320 dpi, the contact screen's bug
 * report button opens a mail whose device line names the screen's own size bucket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-xhdpi")
public class ContactMailTest extends EditionCase {

    @Test
    public void bugReportMailNamesTheScreenBucket() throws Exception {
        activity.showContactFragment();
        waitFor(() -> activity.findViewById(R.id.contactBugReportBtn) != null);
        activity.findViewById(R.id.contactBugReportBtn).performClick();
        Intent mail;
        do {
            mail = shadowOf(activity).getNextStartedActivity();
        } while (mail != null && !Intent.ACTION_SENDTO.equals(mail.getAction()));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("( normal-xhdpi )"));
    }
}
