/*
 * Adapts a list of Collection items to RecyclerView rows that show each name. The ViewBinder given
 * to setLoadViewListener runs on every bind after the tags are set, so it can read both the holder
 * and the collection from the row. setList swaps the whole list and redraws every row.
 */
package com.veldavia.veryfunny.ringtone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bluesky.veryfunny.ringtone.R;
import com.veldavia.veryfunny.ringtone.ViewBinder;
import com.veldavia.veryfunny.ringtone.model.Collection;

import java.util.List;

/**
 * The horizontal strip of collection names. Each bound row is handed to the ViewBinder with its
 * ViewHolder as the row's tag and its Collection as the tag of ViewHolder.layout.
 */
public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.ViewHolder> {
    /**
     * Kept as given, not copied, so the caller's changes appear at the next bind or count, or
     * after setList.
     */
    private List<Collection> list;
    private ViewBinder loadViewListener;

    public CollectionAdapter(List<Collection> list) {
        this.list = list;
    }

    public void setList(List<Collection> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setLoadViewListener(ViewBinder listener) {
        this.loadViewListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Collection collection = list.get(position);
        holder.name.setText(collection.getName());
        // The tags are set again on every bind, before the binder runs, so a recycled row never
        // carries the previous collection.
        holder.layout.setTag(collection);
        holder.itemView.setTag(holder);
        // Without a binder the rows are shown but nothing is attached to them.
        if (loadViewListener != null) loadViewListener.setListener(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View layout;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.layout_collection);
            name = view.findViewById(R.id.name_collection_item);
        }
    }
}
