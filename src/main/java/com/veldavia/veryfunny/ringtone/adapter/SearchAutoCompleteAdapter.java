/*
 * Gives a search box drop-down suggestions from the server. The Filter's performFiltering runs on
 * the filter's worker thread and fetches page 1 of RingtoneRepository.getSuggestions for the
 * trimmed text. publishResults then runs on the UI thread and swaps in the list that getCount,
 * getItem and getView read. setLastKeySearch should be called with each key actually searched,
 * because that key is the one the filter skips.
 */
package com.veldavia.veryfunny.ringtone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bluesky.veryfunny.ringtone.R;
import com.veldavia.veryfunny.ringtone.RingtoneRepository;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.util.ArrayList;
import java.util.List;

/**
 * Ringtone suggestions for the search box, fetched from the server on the filter's thread. The
 * key last searched gets no suggestions, so putting it in the box opens no drop-down.
 */
public class SearchAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private List<Ringtone> suggestions = new ArrayList<>();
    private String lastKeySearch = "";

    public SearchAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    public void setLastKeySearch(String key) {
        // Trimmed the same way performFiltering trims the box text, so "bell " and "bell" count as
        // the same key; a null key throws here.
        this.lastKeySearch = key.trim();
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Ringtone getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they are not stable across two publishes of different lists.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; inflating with the parent but not attaching gives
        // the row the parent's layout params.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_suggestion, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.name_search_suggestion)).setText(getItem(position).name());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Ringtone> found = new ArrayList<>();
                // A null constraint (the filter being cleared) or text equal to the last searched
                // key skips the network call and publishes an empty list.
                if (constraint != null && !constraint.toString().trim().equals(lastKeySearch)) {
                    found = RingtoneRepository.getSuggestions(constraint.toString().trim(), 1);
                }
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The whole list is replaced, never edited in place, and only here on the UI
                // thread, so the adapter never sees a half-filled list.
                suggestions = (List<Ringtone>) results.values;
                // With no results the adapter reports itself invalidated, so the popup shows no
                // stale rows.
                if (results.count > 0) notifyDataSetChanged();
                else notifyDataSetInvalidated();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion puts the ringtone's name into the box, not its id.
                return ((Ringtone) resultValue).name();
            }
        };
    }
}
