/*
 * Shows search keys as RecyclerView rows and puts a leading "#" on the three sort keys of
 * RingtoneUtils. A tap is reported to the one ClickItemListProclivity with the row's current
 * adapter position and its view, whose tag holds the bare key. The key list is kept as given and
 * is never changed here.
 */
package com.veldavia.veryfunny.ringtone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bluesky.veryfunny.ringtone.R;
import com.veldavia.veryfunny.ringtone.RingtoneUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The trend keyword rows of the search screen. Each row is tagged with its key; the sort keys are
 * shown as "#key".
 */
public class ListProclivityAdapter extends RecyclerView.Adapter<ListProclivityAdapter.ViewHolder> {

    public interface ClickItemListProclivity {
        void onItemClick(int position, View view);
    }

    private final Context context;
    private final List<String> keys;
    private ClickItemListProclivity clickItemListProclivity;

    public ListProclivityAdapter(Context context, List<String> keys) {
        this.context = context;
        this.keys = keys;
    }

    public void setClickItemListProclivity(ClickItemListProclivity listener) {
        this.clickItemListProclivity = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_proclivity, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String key = keys.get(position);
        // Builds a new three-item list on every bind; a matching key such as "topnew" is shown as
        // "#topnew", while the tag keeps "topnew".
        boolean sortKey = Arrays.asList(RingtoneUtils.sortNew, RingtoneUtils.sortTopDown, RingtoneUtils.sortDownWorldwide).contains(key);
        holder.name.setText(sortKey ? "#" + key : key);
        holder.itemView.setTag(key);
        // A new click listener is set on each bind and reads the listener field at tap time, so a
        // listener set after binding still receives taps.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickItemListProclivity != null) {
                    // getAdapterPosition gives the row's position at tap time and may be
                    // NO_POSITION (-1) while the list is changing.
                    clickItemListProclivity.onItemClick(holder.getAdapterPosition(), view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name_proclivity);
        }
    }
}
