package com.obnomex.baseapp;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import de.rponline.smartphone.R;

import static com.obnomex.baseapp.MessagesStartTest.await;
import static com.obnomex.baseapp.MessagesStartTest.screenshot;
import static com.obnomex.baseapp.MessagesStartTest.shownDialog;
import static com.obnomex.baseapp.MessagesStartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app messages of the server's messages.json, fetched on the news app's first start and shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-rDE")
public class InAppMessageStartTest extends DemoServerCase {

    @Test
    public void inAppMessageOfTheFirstStartShowsItsText() throws Exception {
        // boarding done before, as after the welcome
        BaseApp.getInstance().setBoardingDone(true);
        MainActivity activity = start();
        HelloMessageDialog dialog = await(() -> shownDialog(activity, "pendingMessages"));
        assertNotNull("in-app message shown", dialog);
        // the server's two messages: its page first, then the text
        WebView page = dialog.getView().findViewById(R.id.helloWebView);
        assertTrue(page.isShown());
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), "UTF-8").contains("Neu im Kiosk"));
        dialog.getView().findViewById(R.id.nextButton).performClick();
        TextView text = dialog.getView().findViewById(R.id.plainTextView);
        assertTrue(text.isShown());
        assertEquals("Willkommen in der Demo-App. Ihre Ausgaben finden Sie im Kiosk.", text.getText().toString());
        screenshot(dialog.getDialog().getWindow().getDecorView(), "messages-inapp");
    }
}
