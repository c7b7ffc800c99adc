/*
 * Shows ringtones and then more-app promotions in one RecyclerView, picking the row type by
 * position. Paging runs through the scroll listener added in the constructor: reaching the last
 * row asks OnLoadMoreListener once, and the caller appends with updateData and allows the next
 * request with setLoadMoreDone(true). The RingtonePlayer singleton is the only record of what is
 * playing, so binding and taps both compare its ringtone id with the row's id. The update
 * listeners sit in one static list shared by every adapter.
 */
package com.veldavia.veryfunny.ringtone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bluesky.veryfunny.ringtone.R;
import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.DetailActivity;
import com.veldavia.veryfunny.ringtone.EventCallback;
import com.veldavia.veryfunny.ringtone.ImageDownloadTask;
import com.veldavia.veryfunny.ringtone.RingtonePlayer;
import com.veldavia.veryfunny.ringtone.model.ModelMoreApp;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.promo.core.StoreHelper;

/**
 * Ringtone rows followed by the more-app rows. A row's icon plays or pauses its ringtone in the
 * shared RingtonePlayer, and the row itself opens DetailActivity.
 */
public class ListRingtoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_RINGTONE = 0;
    private static final int TYPE_MORE_APP = 1;

    /**
     * Listeners of every list, told by DetailActivity of favourite and download changes.
     */
    private static final List<EventCallback<Ringtone>> updateEventListeners = new CopyOnWriteArrayList<>();

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final Activity activity;
    private List<Ringtone> ringtones;
    /**
     * Starts empty, so a new adapter shows ringtone rows only.
     */
    private List<ModelMoreApp> moreApps = new ArrayList<>();
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * False from asking for a page until the caller has shown it, so one scroll asks once.
     */
    private boolean loadMoreDone = true;
    /**
     * The last row opened in DetailActivity; -1 until a row is tapped.
     */
    public int positionClickTarget = -1;

    public ListRingtoneAdapter(Activity activity, List<Ringtone> list, RecyclerView recyclerView) {
        this.activity = activity;
        // The list is copied, so later changes to the caller's list do not reach the adapter
        // unless passed to setDataChange or updateData.
        this.ringtones = new ArrayList<>(list);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Only a scroll down that shows the last row asks for the next page.
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                // The RecyclerView must use a LinearLayoutManager or this cast fails. More-app
                // rows count toward the last row, e.g. with 20 ringtones and no more-app rows the
                // request comes once row 19 is visible.
                if (dy > 0 && onLoadMoreListener != null && loadMoreDone
                        && layoutManager.findLastVisibleItemPosition() >= getItemCount() - 1) {
                    // The flag is cleared before calling out, so scroll events raised during the
                    // load cannot ask again.
                    loadMoreDone = false;
                    onLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    /**
     * Returns the live shared list, not a copy; iterating a CopyOnWriteArrayList sees a snapshot
     * and does not throw when listeners change meanwhile.
     */
    public static List<EventCallback<Ringtone>> getUpdateEventListeners() {
        return updateEventListeners;
    }

    public void addUpdateEventListener(EventCallback<Ringtone> listener) {
        // Duplicates are skipped by equals; nothing here removes a listener, and the list outlives
        // any one adapter because it is static.
        if (!updateEventListeners.contains(listener)) updateEventListeners.add(listener);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    public void setLoadMoreDone(boolean done) {
        this.loadMoreDone = done;
    }

    /**
     * Replaces the ringtone rows; the more-app rows stay.
     */
    public void setDataChange(List<Ringtone> list) {
        // Copied like the constructor's list; pages added through updateData are replaced too.
        ringtones = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /**
     * Appends a page of ringtones.
     */
    public void updateData(List<Ringtone> list) {
        // Only the new range is announced, so existing rows keep their views and the more-app rows
        // move down by list.size(); loadMoreDone stays false until setLoadMoreDone(true).
        int start = ringtones.size();
        ringtones.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void setMoreAppList(List<ModelMoreApp> list) {
        moreApps = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public void ringNotifyDataSetChanged() {
        notifyDataSetChanged();
    }

    /**
     * A Ringtone, a ModelMoreApp after the ringtones, or null outside the list.
     */
    public Object getItem(int position) {
        if (position < 0) return null;
        if (position < ringtones.size()) return ringtones.get(position);
        // Positions past the ringtones are offset into moreApps, e.g. with 20 ringtones position
        // 21 gives moreApps.get(1).
        if (position < getItemCount()) return moreApps.get(position - ringtones.size());
        return null;
    }

    public int getPositionByItemId(String id) {
        for (int i = 0; i < ringtones.size(); i++) {
            // The given id must not be null; ringtones without an id never match, more-app rows
            // are never searched, and -1 means no match.
            if (id.equals(ringtones.get(i).id())) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return ringtones.size() + moreApps.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < ringtones.size() ? TYPE_RINGTONE : TYPE_MORE_APP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_MORE_APP) {
            return new MoreAppHolder(inflater.inflate(R.layout.item_more_app, parent, false));
        }
        return new RingtoneHolder(inflater.inflate(R.layout.item_ringtone, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MoreAppHolder) {
            final ModelMoreApp app = (ModelMoreApp) getItem(position);
            MoreAppHolder moreAppHolder = (MoreAppHolder) holder;
            moreAppHolder.name.setText(app.getmTilte());
            // Each bind starts a new image download on the shared thread pool, so the rows fetch
            // their images in parallel.
            new ImageDownloadTask(activity, moreAppHolder.image)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getmLinkImage());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StoreHelper.open(activity, app.getmLink());
                }
            });
            // Returns early, as more-app rows have none of the player wiring below.
            return;
        }
        final RingtoneHolder row = (RingtoneHolder) holder;
        final Ringtone ringtone = ringtones.get(position);
        row.name.setText(ringtone.name());
        RingtonePlayer player = RingtonePlayer.getInstance();
        if (isCurrent(player, ringtone) && player.isActive()) {
            // The player keeps updating the views of the row that now shows its ringtone.
            row.status.setImageResource(player.isPlaying() ? R.drawable.icon_playing : R.drawable.icon_normal);
            player.attachViews(row.progress, row.status);
        } else {
            row.status.setImageResource(ringtone.isOnline() ? R.drawable.icon_normal : R.drawable.icon_download);
            // Hidden here because a recycled row may still show the progress of the ringtone it
            // showed before.
            row.progress.setVisibility(View.GONE);
        }
        row.status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The singleton is read again at tap time, so the choice uses the player's state
                // at that moment, not at bind time.
                RingtonePlayer player = RingtonePlayer.getInstance();
                // The ringtone the player holds toggles; another one starts from its start.
                if (isCurrent(player, ringtone) && player.isActive()) {
                    player.togglePlayPause();
                } else {
                    // The player receives this row's progress bar and icon together with the
                    // ringtone.
                    player.playWithActivity(ringtone, activity, row.progress, row.status);
                }
            }
        });
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored in a public field for the caller; it is the position at tap time, or -1
                // (NO_POSITION) when the row is being removed.
                positionClickTarget = row.getAdapterPosition();
                Intent intent = new Intent(activity, DetailActivity.class);
                // The ringtone is sent as Gson JSON under "ring_data", so DetailActivity works on
                // its own parsed object, not on this one.
                intent.putExtra("ring_data", new Gson().toJson(ringtone, Ringtone.getType()));
                activity.startActivity(intent);
            }
        });
    }

    private static boolean isCurrent(RingtonePlayer player, Ringtone ringtone) {
        // String.valueOf lets a numeric or null player id be compared with the row's string id; a
        // row with a null id never matches.
        return String.valueOf(player.getRingtoneId()).equals(ringtone.id());
    }

    static class RingtoneHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView status;
        final ProgressBar progress;

        RingtoneHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name_list_ringtone);
            status = view.findViewById(R.id.icon_list_ringtone_status);
            progress = view.findViewById(R.id.progress_list_ringtone);
        }
    }

    static class MoreAppHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView image;

        MoreAppHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name_more_app);
            image = view.findViewById(R.id.image_more_app);
        }
    }
}
