package com.aurelhubert.niceweather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.aurelhubert.niceweather.model.City;

import java.util.List;

/**
 * Single-choice city list of the widget configuration screens. Tapping a row makes it the
 * selected one; the screen reads selectedPosition when it creates the widget.
 */
public class ConfigurationCitiesAdapter extends CitiesAdapter {

    private LayoutInflater inflater;

    public int selectedPosition = -1;

    public ConfigurationCitiesAdapter(Context context, List<City> cities) {
        super(context, cities);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        City city = getItem(position);
        CheckedTextView row = (CheckedTextView) convertView;
        // Only the text before the first comma is shown, as in the drawer.
        row.setText(city.name != null ? city.name.split(",")[0] : "");
        row.setChecked(position == selectedPosition);

        // A list in single choice mode sets each checkable row from its own checked item after
        // getView, so that item is kept on the selected position.
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE && selectedPosition >= 0
                    && listView.getCheckedItemPosition() != selectedPosition) {
                listView.setItemChecked(selectedPosition, true);
            }
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
