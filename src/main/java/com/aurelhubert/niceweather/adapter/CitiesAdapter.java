/*
 * Binds a list of cities to list rows that each show the city's name, the icon of its first
 * weather entry in that entry's colour, and a selection indicator. Recycled row views keep their
 * child views in a ViewHolder stored as the view's tag, so lookups happen only when a row is first
 * inflated. A city with no name is shown as the add-location row. A city with no weather gets an
 * empty icon and a transparent indicator.
 */
package com.aurelhubert.niceweather.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.model.Weather;

import java.util.List;

public class CitiesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<City> cities;
    private Context context;
    /**
     * Read once per adapter and used to pick between the pre- and post-Jelly Bean background
     * setters in getView.
     */
    private final int SDK_VERSION = Build.VERSION.SDK_INT;

    public CitiesAdapter(Context context, List<City> cities) {
        this.context = context;
        // The caller's list reference is kept, so changes the caller makes to that list are what
        // the adapter reports.
        this.cities = cities;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public City getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than identifying a city.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        City currentCity = getItem(position);
        // May be null; each use below checks it before reading icon or color.
        Weather firstWeather = currentCity.getFirstWeather();

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_city, null);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.list_item_city_name);
            holder.icon = (TextView) convertView.findViewById(R.id.list_item_city_icon);
            holder.selectedIndicator = (FrameLayout) convertView.findViewById(R.id.list_item_selected_indicator);

            // Holder is stored on the view so the else branch can reuse it without calling
            // findViewById again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the text before the first comma is shown, e.g. "Paris, France" becomes "Paris"; a
        // name with no comma is shown whole.
        holder.name.setText(currentCity.name != null ? currentCity.name.split(",")[0] : context.getString(R.string.add_location));
        holder.name.setTextColor(Color.parseColor("#2c3e50"));
        holder.icon.setText((firstWeather != null) ? firstWeather.icon : "");
        // firstWeather.color must be a string Color.parseColor accepts, such as "#RRGGBB", or
        // parseColor throws IllegalArgumentException.
        holder.icon.setTextColor((firstWeather != null) ? Color.parseColor(firstWeather.color) : Color.parseColor("#2c3e50"));
        // setBackground only exists from Jelly Bean on, so older releases use
        // setBackgroundDrawable.
        if (SDK_VERSION < Build.VERSION_CODES.JELLY_BEAN) {
            // A new drawable is built for every bind, so no two rows share drawable state.
            holder.selectedIndicator.setBackgroundDrawable((firstWeather != null) ? this.getColorStateListForListItemBackground(firstWeather.color) : this.getColorStateListForListItemBackground());
        } else {
            holder.selectedIndicator.setBackground((firstWeather != null) ? this.getColorStateListForListItemBackground(firstWeather.color) : this.getColorStateListForListItemBackground());
        }

        return convertView;
    }

    /**
     * States are matched in the order added and the first match wins. Selected, activated and
     * pressed therefore all show the weather colour, and the empty state set must stay last as the
     * catch-all indicator_off colour.
     */
    public StateListDrawable getColorStateListForListItemBackground(String color) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{ android.R.attr.state_selected}, new ColorDrawable(Color.parseColor(color)));
        stateListDrawable.addState(new int[]{ android.R.attr.state_activated}, new ColorDrawable(Color.parseColor(color)));
        stateListDrawable.addState(new int[]{ android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(color)));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(context.getResources().getColor(R.color.indicator_off)));

        return stateListDrawable;
    }

    /**
     * A single catch-all transparent state, so the indicator stays invisible even when a row
     * without weather is selected.
     */
    public StateListDrawable getColorStateListForListItemBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

        return stateListDrawable;
    }

    private class ViewHolder {
        TextView name;
        TextView icon;
        FrameLayout selectedIndicator;
    }
}
