/*
 * Builds a toast whose view is a padded TextView on a rounded GradientDrawable, with the fill
 * colour chosen by colorOf from the type constant. Sizes are given in dp and turned into pixels
 * through the display density. Callers pass one of the five constants.
 */
package app.net;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts styled by their kind: a coloured rounded box (neutral, success, warning, error, info)
 * with white text.
 */
public class ToastHelper {

    public static final int NORMAL = 0;
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;

    private ToastHelper() {
    }

    /**
     * Builds the toast; the caller shows it. A null text shows as empty.
     */
    @SuppressWarnings("deprecation")
    public static Toast make(Context context, CharSequence text, int duration, int type) {
        // The view and the toast are built on the application context when there is one, so they
        // do not refer to the passed screen.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        float density = appContext.getResources().getDisplayMetrics().density;

        TextView view = new TextView(appContext);
        view.setText(text != null ? text : "");
        view.setTextColor(Color.WHITE);
        view.setTextSize(14);
        view.setGravity(Gravity.CENTER);
        // Casting truncates: at density 2.0 the padding is 32 by 20 pixels, and at 1.5 it is 24 by
        // 15.
        int horizontal = (int) (16 * density);
        int vertical = (int) (10 * density);
        view.setPadding(horizontal, vertical, horizontal, vertical);

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(20 * density);
        background.setColor(colorOf(type));
        view.setBackground(background);

        Toast toast = Toast.makeText(appContext, text != null ? text : "", duration);
        // The styled TextView replaces the default toast view; setView is deprecated, which the
        // method's annotation silences.
        toast.setView(view);
        return toast;
    }

    private static int colorOf(int type) {
        switch (type) {
            case SUCCESS:
                return Color.rgb(0x2E, 0x7D, 0x32);
            case WARNING:
                return Color.rgb(0xE6, 0x51, 0x00);
            case ERROR:
                return Color.rgb(0xC6, 0x28, 0x28);
            case INFO:
                return Color.rgb(0x15, 0x65, 0xC0);
            // Any type other than the four coloured ones, NORMAL included, gets the dark grey.
            default:
                return Color.rgb(0x42, 0x42, 0x42);
        }
    }
}
