/*
 * Shows a modal progress dialog with an optional message, built through LoadingDialogBuilder. In
 * location mode, onStart registers for updates from the enabled GPS and network providers and arms
 * a 20-second timeout on a main-looper handler. Every outcome ends in dismiss: a fix (stored first
 * when saveLocation is set), no permission, no location service, no usable provider, or the
 * timeout. dismiss removes the updates and all pending handler callbacks before closing. It skips
 * closing when the owning activity is already destroyed.
 */
package widgets;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.w38s.R;

import app.core.AppSession;

/**
 * A modal progress dialog with a message. In location mode it also takes one location fix while
 * it is shown, stores it for the requests, and then closes itself, whether a fix came, failed or
 * timed out, so callers can go on from its dismiss listener.
 */
public class LoadingDialog extends Dialog {

    /** How long the location mode waits for a fix. */
    private static final long LOCATION_TIMEOUT_MS = 20000;

    /**
     * A null or empty message hides the message view.
     */
    private final String message;
    /**
     * Non-null means location mode. It is also the activity whose destruction dismiss checks
     * first.
     */
    private final Activity locationActivity;
    private final boolean saveLocation;
    /**
     * Holds the posted dismiss calls and the timeout, and dismiss clears them all.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Package-private, so other code creates the dialog through LoadingDialogBuilder.
     */
    LoadingDialog(Context context, String message, boolean cancelable, Activity locationActivity, boolean saveLocation) {
        super(context);
        this.message = message;
        this.locationActivity = locationActivity;
        this.saveLocation = saveLocation;
        setCancelable(cancelable);
        // Outside taps never close it, even when back cancelling is allowed.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading_core);
        TextView messageView = findViewById(R.id.loading_message_core);
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (locationActivity != null) {
            // onStart runs on each show, so every show in location mode starts a fresh fix.
            startLocationFix();
        }
    }

    /**
     * Closes the dialog; safe when it is not shown or its activity is already gone.
     */
    @Override
    public void dismiss() {
        // Runs first, so updates and the timeout stop even when the activity is destroyed and the
        // window is left alone below.
        stopLocationUpdates();
        Context context = getContext();
        Activity owner = locationActivity;
        // Without a location activity, the dialog's context is the owner when it is an Activity.
        if (owner == null && context instanceof Activity) {
            owner = (Activity) context;
        }
        if (owner != null && owner.isDestroyed()) {
            return;
        }
        try {
            super.dismiss();
        } catch (IllegalArgumentException ignored) {
            // The window was already removed with its activity.
        }
    }

    private void startLocationFix() {
        if (ContextCompat.checkSelfPermission(locationActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(locationActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Posted rather than called directly, so the dismiss runs after show(), which
            // triggered onStart, has returned.
            handler.post(this::dismiss);
            return;
        }
        locationManager = (LocationManager) locationActivity.getSystemService(Context.LOCATION_SERVICE);
        // getSystemService can return null, which is treated like having no provider.
        if (locationManager == null) {
            handler.post(this::dismiss);
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocationFound(location);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        boolean requested = false;
        try {
            // Both enabled providers are asked, and the first fix from either one ends the dialog.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Zero minimum time and distance ask for fixes as soon as they come, delivered
                    // on the main looper.
                    locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                    requested = true;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            requested = false;
        }
        if (!requested) {
            handler.post(this::dismiss);
            return;
        }
        // After 20000 ms the dialog closes without a fix. An earlier fix cancels this through
        // dismiss.
        handler.postDelayed(this::dismiss, LOCATION_TIMEOUT_MS);
    }

    private void onLocationFound(Location location) {
        // The coordinates are stored as decimal strings, for example a latitude of 52.5 becomes
        // "52.5", in the preferences AppSession returns.
        if (saveLocation && location != null) {
            SharedPreferences preferences = AppSession.getInstance(locationActivity).getPreferences();
            preferences.edit()
                    .putString("latitude", String.valueOf(location.getLatitude()))
                    .putString("longitude", String.valueOf(location.getLongitude()))
                    .apply();
        }
        // Dismissing removes the listener, so later fixes from the other provider are not handled.
        dismiss();
    }

    private void stopLocationUpdates() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            // Clearing the listener makes a second dismiss skip removeUpdates.
            locationListener = null;
        }
    }

    /**
     * Builds a {@link LoadingDialog}.
     */
    public static class LoadingDialogBuilder {
        private final Context context;
        private String message;
        private boolean cancelable = true;
        private Activity locationActivity;
        private boolean saveLocation;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Location mode: while shown, the dialog takes one location fix for the activity (whose
         * location permission is granted), stores it when {@code saveLocation}, and then closes
         * itself. It is not cancelable and says it is finding the location.
         */
        public LoadingDialogBuilder requestLocation(Activity activity, boolean saveLocation) {
            this.locationActivity = activity;
            this.saveLocation = saveLocation;
            // Location mode turns cancelling off, though a later setCancelable(true) on the
            // builder would turn it back on.
            this.cancelable = false;
            // The default text is used only when no message was set earlier. A later setMessage
            // still replaces it.
            if (this.message == null) {
                this.message = activity.getString(R.string.getting_location_core);
            }
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable, locationActivity, saveLocation);
        }
    }
}
