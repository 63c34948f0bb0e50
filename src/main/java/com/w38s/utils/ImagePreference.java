package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.w38s.R;

/**
 * A preference row that shows a picture under its label, e.g. the logo printed on receipts.
 */
public class ImagePreference extends Preference {

    private SpannableString label;
    private boolean labelVisible;
    private Bitmap image;
    private boolean imageVisible;

    public ImagePreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_image_settings);
    }

    /**
     * Sets the text under the picture; visible tells whether it shows.
     */
    public void setLabel(SpannableString label, boolean visible) {
        this.label = label;
        this.labelVisible = visible;
        notifyChanged();
    }

    /**
     * Sets the picture; visible tells whether it shows.
     */
    public void setImage(Bitmap image, boolean visible) {
        this.image = image;
        this.imageVisible = visible;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView imageView = (ImageView) holder.findViewById(R.id.preference_image_settings);
        TextView labelView = (TextView) holder.findViewById(R.id.preference_image_label_settings);
        imageView.setImageBitmap(image);
        imageView.setVisibility(imageVisible && image != null ? View.VISIBLE : View.GONE);
        labelView.setText(label);
        labelView.setVisibility(labelVisible && label != null ? View.VISIBLE : View.GONE);
    }
}
