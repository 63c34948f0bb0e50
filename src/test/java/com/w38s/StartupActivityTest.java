/*
 * Starts the launcher screen against the stub server, waits for the screen it opens and checks
 * that it is the login screen. It then builds the login screen from that same intent, prints its
 * visible texts to the test output and saves a rendered picture of it to a file.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts the app at its launcher with the replacement server; the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupActivityTest {
    /**
     * Before each test the rule starts the server on a free loopback port and stores its URL as
     * `server_url`, so the startup requests reach it; afterwards it idles the main looper for 300
     * ms and stops it.
     */
    @Rule
    public TestServer stub = new TestServer();

    @Test
    public void startsAtTheLoginScreen() throws Exception {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The startup opens its next screen only after server answers arrive, so this polls the
        // main looper for up to 10 seconds.
        Intent next = TestServer.nextStarted(startup);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        StringBuilder texts = new StringBuilder();
        collectTexts(login.getWindow().getDecorView(), texts);
        System.out.println("Screen texts:\n" + texts);
        // This only checks that some text showed; the printed list is there for a person reading
        // the output.
        assertTrue(texts.length() > 0);
        saveScreenshot(login, new File("target/screenshot.png"));
    }

    /**
     * Walks depth first; a view that isn't visible hides its whole subtree. A text view's text is
     * used when non-empty, otherwise its hint in brackets, otherwise nothing.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
            else if (hint != null && hint.length() > 0) out.append("  [").append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    private static void saveScreenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at a fixed 1080 by 1920 before drawing, because
        // draw paints only within laid-out bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if `target` is missing the
        // stream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
