/*
 * Fills an AutoCompleteTextView's dropdown with the addresses found for the typed text. The
 * filter's performFiltering asks NiceWeatherUtilities for matches on the worker thread.
 * publishResults then replaces the addresses list on the main thread and notifies observers.
 * getCount, getItem and getView all read that list. convertResultToString writes the same
 * formatted text the rows show, so a chosen suggestion reads in the field just as it did in the
 * dropdown.
 */
package com.aurelhubert.niceweather.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.aurelhubert.niceweather.utilities.NiceWeatherUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the city field: the addresses the geocoding service finds for the typed text.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    /**
     * Starts empty, so the dropdown has no rows before the first filtering; publishResults
     * replaces the whole list rather than editing it.
     */
    private List<Address> addresses = new ArrayList<Address>();

    public AutoCompleteAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Address getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever a new filtering replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the dropdown list adds the returned row itself.
            convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(NiceWeatherUtilities.createFormattedAddressFromAddress(getItem(position)));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * Runs on the filter's worker thread, so the blocking web request is made here.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults installs an
                // empty list and invalidates.
                if (constraint != null) {
                    List<Address> found = NiceWeatherUtilities.getLocationsFromAddress(constraint.toString());
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                addresses = (results.values != null) ? (List<Address>) results.values : new ArrayList<Address>();
                // With zero matches, observers get onInvalidated instead of onChanged;
                // CitiesTest.type listens for both.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return NiceWeatherUtilities.createFormattedAddressFromAddress((Address) resultValue);
            }
        };
    }
}
