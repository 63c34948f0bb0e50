package com.mukesh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Stand-in for the OtpView widget of the android-otpview-pinview library, which no registry
 * reachable from this build serves. It is a plain one-line edit text with the members the app
 * calls: a fixed item count, a completion listener that fires as soon as that many characters are
 * entered, an optional masking character and one background for the items. It does not draw
 * separate boxes.
 */
public class OtpView extends AppCompatEditText {

    /**
     * Called with the entered code once the field holds exactly item-count characters.
     */
    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    private int itemCount = 4;
    private OnOtpCompletionListener completionListener;

    public OtpView(Context context) {
        super(context);
        applyItemCount();
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyItemCount();
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyItemCount();
    }

    /**
     * Sets how many characters make a complete code. Longer input is cut by a length filter.
     */
    public void setItemCount(int count) {
        itemCount = count;
        applyItemCount();
    }

    private void applyItemCount() {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Shows every entered character as the first character of the given text; null shows the
     * characters themselves.
     */
    public void setMaskingChar(String mask) {
        if (mask == null || mask.isEmpty()) {
            setTransformationMethod(null);
        } else {
            setTransformationMethod(new MaskTransformation(mask.charAt(0)));
        }
        if (getText() != null) {
            setSelection(getText().length());
        }
    }

    /**
     * One drawable behind the whole field, standing for the background of every item.
     */
    public void setItemBackground(Drawable background) {
        setBackground(background);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The constructor of the super class may set text before the fields are ready.
        if (completionListener != null && text != null && lengthAfter > 0
                && text.length() == itemCount) {
            completionListener.onOtpCompleted(text.toString());
        }
    }

    private static class MaskTransformation implements TransformationMethod {
        private final char mask;

        MaskTransformation(char mask) {
            this.mask = mask;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new MaskedText(source, mask);
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused,
                                   int direction, android.graphics.Rect previouslyFocusedRect) {
        }
    }

    private static class MaskedText implements CharSequence {
        private final CharSequence source;
        private final char mask;

        MaskedText(CharSequence source, char mask) {
            this.source = source;
            this.mask = mask;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            return mask;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            char[] chars = new char[end - start];
            java.util.Arrays.fill(chars, mask);
            return new String(chars);
        }

        @Override
        public String toString() {
            return subSequence(0, length()).toString();
        }
    }
}
