package com.aurelhubert.niceweather.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.aurelhubert.niceweather.fragment.WeatherFragment;

import java.util.ArrayList;

/**
 * Pager adapter over one page per day. A state adapter keeps no fragment by tag, so a new
 * adapter set on the same pager shows the fragments of its own list.
 */
public class WeatherAdapter extends FragmentStatePagerAdapter {

    private ArrayList<WeatherFragment> weatherFragments;

    public WeatherAdapter(FragmentManager fragmentManager, ArrayList<WeatherFragment> weatherFragments) {
        super(fragmentManager);
        this.weatherFragments = weatherFragments;
    }

    /**
     * Returns the list's own fragment, so the caller can update the page it shows.
     */
    @Override
    public WeatherFragment getItem(int position) {
        return weatherFragments.get(position);
    }

    @Override
    public int getCount() {
        return weatherFragments.size();
    }
}
