package com.w38s;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the replacement server on loopback for one test and points the app's `server_url` at it. */
public class TestServer extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() {
        server = StubServer.start(0);
        // Robolectric does not run the manifest's providers; Picasso.get() needs its context.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_url", server.baseUrl()).commit();
    }

    @Override
    protected void after() {
        // Answers still on their way arrive in this test, not in the next one.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity that the given one starts. */
    public static Intent nextStarted(android.app.Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app at its launcher screen and returns the intent of the screen it opens. */
    public static Intent startApp() {
        return nextStarted(Robolectric.buildActivity(StartupActivity.class).setup().get());
    }

    /** Lets this much time pass on the main looper, so delayed posts run. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stores the account's credentials as its sign-in on this server would. */
    public void signIn(String username) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("auth_username", username).putString("auth_token", server.tokenFor(username)).commit();
    }

    /** Signs the account in, starts the app (config, account) and opens the home screen it leads to. */
    public HomeActivity home(String username) {
        signIn(username);
        return Robolectric.buildActivity(HomeActivity.class, startApp()).setup().get();
    }

    /** Posts form fields (key, value, ...) with the stored credentials to the API endpoint and returns the answer. */
    public org.json.JSONObject api(String endpoint, String... keyValues) throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        StringBuilder form = new StringBuilder("auth_username=" + java.net.URLEncoder.encode(prefs.getString("auth_username", ""), "UTF-8")
                + "&auth_token=" + java.net.URLEncoder.encode(prefs.getString("auth_token", ""), "UTF-8"));
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append('&').append(java.net.URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                    .append(java.net.URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "api/" + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
        try (java.io.InputStream in = connection.getInputStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The visible texts under a view, one a line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Touches the middle of the link with this href in a laid-out text view. */
    public static void tapLink(TextView view, String href) {
        Spanned text = (Spanned) view.getText();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (!span.getURL().equals(href)) continue;
            int offset = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2;
            Layout layout = view.getLayout();
            int line = layout.getLineForOffset(offset);
            float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
            float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no link " + href);
    }

    /** Waits until the latest dialog shown is one of this type and showing, and returns it. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** The visible texts of the latest dialog while it shows, else "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** Stands in for the phone's contacts app: the contact picker's row is the given phone and name. */
    public static void phonebook(String number, String name) {
        Phonebook.row = new Object[]{number, name, null};
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
    }

    public static class Phonebook extends ContentProvider {
        static Object[] row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
