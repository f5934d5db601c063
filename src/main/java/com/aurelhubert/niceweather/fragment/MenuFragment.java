package com.aurelhubert.niceweather.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.aurelhubert.niceweather.activity.AddCityActivity;
import com.aurelhubert.niceweather.activity.HomeActivity;
import com.aurelhubert.niceweather.adapter.CitiesAdapter;
import com.aurelhubert.niceweather.model.City;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's list of saved cities, with a last "add location" row. The shown city is marked.
 */
public class MenuFragment extends ListFragment {

    /**
     * Request code of AddCityActivity started from the "add location" row.
     */
    private static final int REQUEST_ADD_CITY = 103;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        refreshMenu();
    }

    /**
     * Reloads the saved cities and marks HomeActivity.currentCity. Before the view exists it does
     * nothing: onViewCreated loads the list then.
     */
    public void refreshMenu() {
        if (!isAdded() || getView() == null) {
            return;
        }
        List<City> cities = new ArrayList<City>(City.all());
        // A city with no name is shown by CitiesAdapter as the "add location" row.
        cities.add(new City());
        setListAdapter(new CitiesAdapter(getActivity(), cities));

        int index = cities.indexOf(HomeActivity.currentCity);
        if (index >= 0) {
            getListView().setItemChecked(index, true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        City city = (City) getListAdapter().getItem(position);
        if (city.name != null) {
            ((HomeActivity) getActivity()).loadCityWeather(city);
        } else {
            // Started from the activity, so HomeActivity.onActivityResult gets the result.
            getActivity().startActivityForResult(new Intent(getActivity(), AddCityActivity.class), REQUEST_ADD_CITY);
            // The shown city stays marked, not the "add location" row.
            refreshMenu();
        }
    }
}
