package app.net;

import D0.c_2;
import E0.b_2;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

class BitmapTarget extends c_2<Drawable> {

    final WebAppBridge bridge;
    final SubsamplingScaleImageView view;

    BitmapTarget(WebAppBridge bridge, SubsamplingScaleImageView view) {
        this.bridge = bridge;
        this.view = view;
    }

    @Override
    public void e(Drawable resource, b_2<? super Drawable> transition) {
        onBitmapReady(resource, transition);
    }

    public void onBitmapReady(Drawable resource, b_2<? super Drawable> transition) {
        view.setImage(ImageSource.bitmap(((BitmapDrawable) resource).getBitmap()));
    }

    @Override
    public void j(Drawable placeholder) {

    }
}
