/*
 * Gives a text view the font named by its layout attribute and makes it report focus at all times.
 * The constructors store the context, then init reads the font name, loads the matching asset
 * typeface and recycles the attribute array before returning on either path. Unlike the other text
 * widgets, it also accepts an Icomoon font. Focus losses are not handed to the parent, and
 * isFocused always answers true.
 */
package com.aurelhubert.niceweather.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.aurelhubert.niceweather.R;

import java.util.Locale;

/**
 * The main textview class.
 */
public class NiceWeatherTextView extends TextView {

    /**
     * Set in every constructor ahead of init, which needs it for attributes and assets; setting it
     * later would leave it null inside init.
     */
    private final Context context;

    public NiceWeatherTextView(Context context) {
        super(context);

        // Save context
        this.context = context;

        // Without attributes there is no font name, so the default typeface is kept.
        init(null);
    }

    public NiceWeatherTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Save context
        this.context = context;

        init(attrs);
    }

    public NiceWeatherTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Save context
        this.context = context;

        init(attrs);
    }

    private void init(AttributeSet attributeSet) {
        // Check attrs
        if (attributeSet != null) {

            // Obtain styled attributes
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.NiceWeatherTextView);

            // Prepare typeface
            Typeface typeface = null;

            // Check if styled text
            CharSequence fontName = typedArray.getString(0);
            // The name comes from index 0 of the styleable; it is null when absent. Any name not
            // matched below changes nothing.
            if (fontName != null) {
                // Check if Climacons font
                if (fontName.equals("Climacons")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Climacons.otf");
                    this.setTypeface(typeface);
                }

                // Check if Icomoon font
                if (fontName.equals("Icomoon")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Icomoon.ttf");
                    this.setTypeface(typeface);
                }

                // If Czech display, keep the default font
                if (Locale.getDefault().getDisplayLanguage().equals("čeština")) {
                    // Climacons and Icomoon are both applied above this check, so icon fonts load
                    // under a Czech display language and only the Lato fonts are skipped. The
                    // array is recycled here because this return skips the recycle at the end.
                    typedArray.recycle();
                    return;
                }

                // Check if LatoBold font
                if (fontName.equals("LatoBold")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bol.otf");
                    this.setTypeface(typeface);
                }

                // Check if LatoLight font
                if (fontName.equals("LatoLight")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Lig.otf");
                    this.setTypeface(typeface);
                }

                // Check if LatoRegular font
                if (fontName.equals("LatoReg")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Reg.otf");
                    this.setTypeface(typeface);
                }

                // Check if LatoBlack font
                if (fontName.equals("LatoBlack")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bla.otf");
                    this.setTypeface(typeface);
                }
            }

            // Recycle styled attributes
            typedArray.recycle();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains are passed to the parent; losses are ignored.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus loss is dropped in the same way.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    public boolean isFocused() {
        // Always reports focus, so checks on this view see it as focused whether or not it holds
        // focus.
        return true;
    }
}
