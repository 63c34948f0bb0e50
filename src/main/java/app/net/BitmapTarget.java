/*
 * Glide target that puts a loaded image into a SubsamplingScaleImageView: Glide calls
 * onResourceReady with the decoded Drawable, which forwards to onBitmapReady, and the view
 * receives that drawable's bitmap. Clearing the load leaves the view untouched.
 */
package app.net;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

class BitmapTarget extends CustomTarget<Drawable> {

    final WebAppBridge bridge;
    final SubsamplingScaleImageView view;

    BitmapTarget(WebAppBridge bridge, SubsamplingScaleImageView view) {
        this.bridge = bridge;
        this.view = view;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        onBitmapReady(resource, transition);
    }

    public void onBitmapReady(Drawable resource, Transition<? super Drawable> transition) {
        // The cast needs Glide to deliver a BitmapDrawable; any other Drawable type throws
        // ClassCastException here.
        view.setImage(ImageSource.bitmap(((BitmapDrawable) resource).getBitmap()));
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }
}
