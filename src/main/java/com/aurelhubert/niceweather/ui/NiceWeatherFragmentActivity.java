package com.aurelhubert.niceweather.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base class of the app's screens that use support fragments.
 */
public class NiceWeatherFragmentActivity extends FragmentActivity {

    /**
     * From API 11 the platform Activity answers a layout's fragment tags in this four-argument
     * form with platform fragments, while the support FragmentActivity only overrides the
     * three-argument form. A support fragment declared in a layout (MenuFragment) is therefore
     * handed to the support form; platform fragments (the map's MapFragment) stay with the
     * platform FragmentManager.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            String className = attrs.getAttributeValue(null, "class");
            if (className == null) {
                className = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
            }
            if (className != null && isSupportFragment(className)) {
                return onCreateView(name, context, attrs);
            }
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    private boolean isSupportFragment(String className) {
        try {
            return Fragment.class.isAssignableFrom(Class.forName(className, false, getClassLoader()));
        } catch (Exception e) {
            return false;
        }
    }
}
