package app.favorites.ui;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.w38s.LoginActivity;

import app.core.AppSession;

/**
 * Signs the user out: clears the stored session and the web cookies, then opens the login screen
 * on a fresh task. Callable from any thread.
 */
public class LogoutHelper {

    private LogoutHelper() {
    }

    public static void logout(Activity activity) {
        AppSession.getInstance(activity).clearSession();
        activity.runOnUiThread(() -> {
            CookieManager.getInstance().removeAllCookies(null);
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }
}
