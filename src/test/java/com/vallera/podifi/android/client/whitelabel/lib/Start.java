package com.vallera.podifi.android.client.whitelabel.lib;

import static org.junit.Assert.assertFalse;

import android.view.View;

import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The program's start (see README): the platform stand-in on the port that sdk_server_url names,
 * then the app launched in Robolectric from its launcher activity. Prints the first screen's
 * texts and saves the window as target/start-screen.png. With -Dstart.user=email:password that
 * consumer logs in first, as a user who logged in on an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @After
    public void tearDown() {
        AppHarness.stopPlatform();
    }

    @Test
    public void start() throws Exception {
        AppHarness.startPlatform();
        String user = System.getProperty("start.user", "");
        // Only a value containing a colon logs in. The limit of 2 keeps any later colons in the
        // password, so "a@b:x:y" logs in a@b with "x:y".
        if (user.contains(":")) {
            System.out.println("Logged in: " + AppHarness.login(user.split(":", 2)[0], user.split(":", 2)[1]).getType());
        }
        // The login comes before the launch, so the app starts as a user who is already logged in.
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        View window = activity.getWindow().getDecorView();
        List<String> texts = AppHarness.visibleTexts(window);
        System.out.println("First screen: " + AppHarness.currentScreen(activity).getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/start-screen.png");
        AppHarness.savePng(window, png);
        System.out.println("Saved " + png.getAbsolutePath());
        // This runs after the texts are printed and the screenshot is saved, so an empty first
        // screen still leaves its picture behind.
        assertFalse(texts.isEmpty());
    }
}
