package app.favorites.ui;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The app's dialog builder: Material dialogs styled by the app theme. Every screen builds its
 * alert dialogs through it.
 */
public class AlertDialogBuilder extends MaterialAlertDialogBuilder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
