package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppSession;
import app.net.MenuClickHandler;
import app.net.WebAppBridge;

/**
 * Base of the app's screens. Before a screen's own onCreate code runs it holds the screen as
 * {@link #context} and the app {@link #session}; a screen that shows site pages keeps its
 * {@link #webAppBridge} here. Being a ComponentActivity it also hosts the activity-result
 * launchers the bridge registers.
 */
public class ActivityResultHost extends AppCompatActivity {

    /** This screen, for dialogs, views and intents. */
    protected Context context;
    /** The app session (config, credentials, server addresses). */
    protected AppSession session;
    /** The bridge the screen's web pages talk to; set by screens that show pages. */
    protected WebAppBridge webAppBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        session = AppSession.getInstance(this);
        super.onCreate(savedInstanceState);
        applyOpeningAnimation();
    }

    /**
     * The "animation" extra chooses how the screen comes in: "right" slides it in as when going
     * back, "" shows it without animation (a screen restarting itself); otherwise the system
     * default is used.
     */
    private void applyOpeningAnimation() {
        String animation = getIntent() != null ? getIntent().getStringExtra("animation") : null;
        if ("right".equals(animation)) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else if ("".equals(animation)) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Makes a bottom-navigation item open its target through {@link #menuClickListener}.
     */
    public void setupMenuItem(MenuItem item) {
        item.setOnMenuItemClickListener(clicked -> {
            menuClickListener(clicked);
            return true;
        });
    }

    /**
     * Opens what a bottom-navigation item stands for.
     */
    public void menuClickListener(MenuItem item) {
        MenuClickHandler.handle(this, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
