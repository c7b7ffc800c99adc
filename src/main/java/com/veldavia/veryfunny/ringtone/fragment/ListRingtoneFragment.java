/*
 * Shows the home ringtone list above a horizontal strip of collections. processCreateView wires
 * the views, starts BuildListCollection to fill the strip and BuildHomeListTask to fill the main
 * list, and registers two broadcast receivers with the activity. Tapping a collection runs
 * LoadDetailCollectionTask, whose result replaces the list; the home path instead goes on to
 * MoreAppTask, which gives more-app entries to the same adapter. The activity progress is shown
 * when a load starts and hidden where that path ends: after a detail result, in loadMoreApps when
 * offline, or in MoreAppTask's result. Every task holds the fragment through a WeakReference and
 * checks it again on the main thread.
 */
package com.veldavia.veryfunny.ringtone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bluesky.veryfunny.ringtone.R;
import com.google.android.material.appbar.AppBarLayout;
import com.veldavia.veryfunny.ringtone.AppPreferences;
import com.veldavia.veryfunny.ringtone.EventCallback;
import com.veldavia.veryfunny.ringtone.Event;
import com.veldavia.veryfunny.ringtone.MyNestedScrollView;
import com.veldavia.veryfunny.ringtone.NetworkUtils;
import com.veldavia.veryfunny.ringtone.RingtonePlayer;
import com.veldavia.veryfunny.ringtone.RingtoneRepository;
import com.veldavia.veryfunny.ringtone.RingtoneUtils;
import com.veldavia.veryfunny.ringtone.ViewBinder;
import com.veldavia.veryfunny.ringtone.adapter.CollectionAdapter;
import com.veldavia.veryfunny.ringtone.adapter.ListRingtoneAdapter;
import com.veldavia.veryfunny.ringtone.model.Collection;
import com.veldavia.veryfunny.ringtone.model.ModelChangeTab;
import com.veldavia.veryfunny.ringtone.model.ModelMoreApp;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListRingtoneFragment extends AdsBaseFragment {

    /**
     * Created by the first showListRingtone call and reused through setDataChange afterwards. Its
     * positionClickTarget tells the update listener which row to patch.
     */
    private ListRingtoneAdapter adapterListRingTone;

    private RecyclerView recyclerView;

    private AppBarLayout appBarLayout;
    private TextView otherCollection;
    /**
     * Points at the same R.id.name_collection view the base class finds, but typed as TextView so
     * the title can be changed when a collection is chosen or the view is refreshed.
     */
    private TextView nameCollection;
    private MyNestedScrollView scrollView;

    /**
     * Kept so onDestroyView can cancel it.
     */
    private BuildHomeListTask buildHomeListTask;

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_base_fragment_view, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    protected void processCreateView(View view) {

        recyclerView = view.findViewById(R.id.lv_ringtone);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        scrollView = view.findViewById(R.id.container_scroll);
        appBarLayout = view.findViewById(R.id.appBarLayout_fragment);
        otherCollection = view.findViewById(R.id.other_collections);
        nameCollection = view.findViewById(R.id.name_collection);
        rvCollection = view.findViewById(R.id.rvCollection);
        // The collection strip scrolls horizontally and stays hidden until buildListCollection has
        // data to show.
        rvCollection.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        showOrHideCollection(false);
        showListCollections();

        buildHomeListTask = new BuildHomeListTask(this);
        // THREAD_POOL_EXECUTOR lets this task run alongside BuildListCollection instead of
        // queueing behind it on the serial default executor.
        buildHomeListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // "UpdateListView" broadcasts go to the update receiver, and "refresh_home" resets the
        // view to the home list.
        getBaseActivity().registerTrackedReceiver(update, new IntentFilter("UpdateListView"));
        getBaseActivity().registerTrackedReceiver(new RefreshFragment(), new IntentFilter("refresh_home"));
    }
    /**
     * An inner class rather than a static one, so it can call refreshFragment on this fragment.
     */
    private class RefreshFragment extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFragment();
        }
    }

    @Override
    public void onDestroyView() {
        if (buildHomeListTask != null){
            // Once an AsyncTask is cancelled, onPostExecute is not called, so the home list is not
            // bound to views that are being torn down.
            buildHomeListTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Subscribe
    public void onEvent(ModelChangeTab changeTab) {
        try {
            RingtonePlayer.getInstance().stop();
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }

    /**
     * Handles the adapter's UpdateFavorite and UpdateDownload events. It copies the event
     * ringtone's favorite flag, online flag and file onto the row at positionClickTarget, then
     * redraws only that row.
     */
    public EventCallback<Ringtone> listener = new EventCallback<Ringtone>() {
        @Override
        public void onEvent(Event<Ringtone> event) {

            if (adapterListRingTone!= null && adapterListRingTone.positionClickTarget >= 0 && (event.getKey().equals("UpdateFavorite") || event.getKey().equals("UpdateDownload"))) {
                Ringtone eventRingtone = event.getValue();
                Ringtone ringtoneSong = (Ringtone) adapterListRingTone.getItem(adapterListRingTone.positionClickTarget);
                if (ringtoneSong != null) ringtoneSong.favorite(eventRingtone.favorite()).setFile(eventRingtone.getFile());
                if (ringtoneSong != null) ringtoneSong.isOnline(eventRingtone.isOnline()).setFile(eventRingtone.getFile());
                // The list may have been replaced by a shorter one since the click, so the row is
                // refreshed only while the position is still in range.
                if (recyclerView.getAdapter().getItemCount() > adapterListRingTone.positionClickTarget)
                    recyclerView.getAdapter().notifyItemChanged(adapterListRingTone.positionClickTarget);
            }
        }
    };

    /**
     * The online default list is used first, and device ringtones from getInfoRingtones only when
     * it is empty. The result is cut to one page: with a pageSize of 20 and 35 entries, subList(0,
     * 20) returns the first 20.
     */
    private List<Ringtone> buildHomeList() {
        List<Ringtone> ringtones = new ArrayList<>();
        ringtones = RingtoneUtils.getDefaultOnlineRingtones();
        if (ringtones.isEmpty()) {
            ringtones = RingtoneUtils.getInfoRingtones(getContext());
        }
        // limit list ringtone to the page size
        return ringtones.size() > RingtoneRepository.pageSize ? ringtones.subList(0, RingtoneRepository.pageSize) : ringtones ;
    }

    /**
     * A TabName equal to LISTRINGTONE rebuilds the whole home list. Otherwise a non-empty
     * RINGTONE_ID sets that row's favorite flag from IS_FAVORITE and redraws the row. Any
     * exception, such as the adapter not existing yet, is logged.
     */
    private BroadcastReceiver update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String tabName = intent.getStringExtra("TabName");
                String idRingtone = intent.getStringExtra("RINGTONE_ID");
                boolean isAdd = intent.getBooleanExtra("IS_FAVORITE", false);

                if (RingtoneUtils.ListKind.LISTRINGTONE.name().equals(tabName)) {
                    adapterListRingTone.setDataChange(buildHomeList());
                } else if (!TextUtils.isEmpty(idRingtone)) {
                    int position = adapterListRingTone.getPositionByItemId(idRingtone);
                    Ringtone ringtone = (Ringtone) adapterListRingTone.getItem(position);
                    ringtone.favorite(isAdd);
                    adapterListRingTone.notifyItemChanged(position);
                }
            } catch (Exception e) {
                RingtoneUtils.logError(e);
            }
        }
    };
    /**
     * Builds the home list off the main thread. On completion it calls showListRingtone with
     * isHome true, which continues into loadMoreApps.
     */
    private static class BuildHomeListTask extends AsyncTask<Void, Void, List<Ringtone>> {
        private WeakReference<ListRingtoneFragment> weakReference;

        private BuildHomeListTask(ListRingtoneFragment listRingtoneFragment) {
            weakReference = new WeakReference<>(listRingtoneFragment);
        }

        @Override
        protected List<Ringtone> doInBackground(Void... voids) {
            ListRingtoneFragment listRingtoneFragment = weakReference.get();
            if (listRingtoneFragment ==null){
                // If the fragment has already been collected, an empty list is returned instead of
                // touching it.
                return Collections.emptyList();
            }else {
                return listRingtoneFragment.buildHomeList();
            }
        }

        @Override
        protected void onPostExecute(List<Ringtone> ringtones) {
            ListRingtoneFragment listRingtoneFragment = weakReference.get();
            if (listRingtoneFragment==null) return;

            // The home path leaves hiding the progress to loadMoreApps (MoreAppTask when online).
            listRingtoneFragment.showListRingtone(listRingtoneFragment.buildHomeList(), true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            weakReference.get().getBaseActivity().showProgress();
        }
    }
    /**
     * Removes every '#' from the query and returns the first collection whose id, name or hashtag
     * matches ignoring case. For example, "#FunnyRingtone" becomes "FunnyRingtone" and matches a
     * hashtag "funnyringtone". Returns null when nothing matches or the lookup throws.
     */
    private Collection getCollection(String query) {
        try {
            String q = query.replace("#", "");
            List<Collection> data = RingtoneRepository.getCollectionList();
            for (Collection item : data) {
                if (item.getId().equalsIgnoreCase(q) || item.getName().equalsIgnoreCase(q) || item.getHashtag().equalsIgnoreCase(q))
                    return item;
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
        return null;
    }

    /**
     * Loads the ringtones of one collection. The collection id arrives as the execute argument,
     * and keyCollection comes from doSearchCollection.
     */
    private static class LoadDetailCollectionTask extends AsyncTask<String, ProgressBar, List<Ringtone>> {
        private WeakReference<ListRingtoneFragment> weakReference;
        private String keyCollection = "";
        private LoadDetailCollectionTask(ListRingtoneFragment listRingtoneFragment, String code) {
            weakReference = new WeakReference<>(listRingtoneFragment);
            keyCollection = code;
        }

        @Override
        protected List<Ringtone> doInBackground(String... strings) {
            ListRingtoneFragment listRingtoneFragment = weakReference.get();
            if (listRingtoneFragment== null || listRingtoneFragment.getContext() == null) {
                return null;
            }
            String query = strings[0];
            // With full data the repository is queried directly by key and query. Otherwise the
            // query is first resolved to a Collection, and only page 1 of its category is fetched
            // by name.
            if (AppPreferences.getInstance().isFullData()) {
                return RingtoneRepository.getRingtonesByQuery(keyCollection, query);
            } else {
                Collection collection = listRingtoneFragment.getCollection(query);
                if (collection != null) {
                    return RingtoneRepository.getRingtonesByCategory(collection.getName(), 1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Ringtone> response) {
            super.onPostExecute(response);
            ListRingtoneFragment listRingtoneFragment = weakReference.get();
            if (listRingtoneFragment== null || listRingtoneFragment.getContext() == null) {
                cancel(true);
                return;
            }
            // Progress is hidden before the result is checked, so a null or empty result keeps the
            // current list on screen.
            listRingtoneFragment.getBaseActivity().hideProgress();
            if (response != null && response.size() > 0) {
                listRingtoneFragment.showListRingtone(response, false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ListRingtoneFragment listRingtoneFragment = weakReference.get();
            if (listRingtoneFragment== null || listRingtoneFragment.getActivity() == null) {
                cancel(true);
            }else {
                listRingtoneFragment.getBaseActivity().showProgress();
            }
        }
    }

    /**
     * Cuts the data to one page and attaches local files to the shown entries. It then binds the
     * data to the existing adapter or a new one. isHome decides whether the progress stays up for
     * loadMoreApps or is hidden now.
     */
    private void showListRingtone(List<Ringtone> data, boolean isHome) {
        List<Ringtone> showRingtones = new ArrayList<>();
        if (data.size() > RingtoneRepository.pageSize)
            showRingtones = data.subList(0, RingtoneRepository.pageSize );
        else
            showRingtones = data;
        RingtoneUtils.attachLocalFiles(showRingtones);
        if (adapterListRingTone==null){
            adapterListRingTone= new ListRingtoneAdapter(getBaseActivity(), showRingtones, recyclerView);
            adapterListRingTone.addUpdateEventListener(listener);
        }else{
            adapterListRingTone.setDataChange(showRingtones);
        }
        // The adapter is set on every call, including when the existing adapter is being reused.
        recyclerView.setAdapter(adapterListRingTone);
        if (isHome)
            loadMoreApps();
        else
            getBaseActivity().hideProgress();
    }
    /**
     * Loads the collection list for the strip without showing progress.
     */
    private static class BuildListCollection extends AsyncTask<Void, Void, List<Collection>> {

        private WeakReference<ListRingtoneFragment> weakReference;

        private BuildListCollection(ListRingtoneFragment listRingtoneFragment) {
            weakReference = new WeakReference<>(listRingtoneFragment);
        }
        @Override
        protected List<Collection> doInBackground(Void... voids) {
            ListRingtoneFragment fragment  = weakReference.get();
            if (fragment == null)
                return Collections.emptyList();
            else
                return RingtoneRepository.getCollectionList();
        }

        @Override
        protected void onPostExecute(List<Collection> listCollection) {
            super.onPostExecute(listCollection);
            ListRingtoneFragment fragment  = weakReference.get();
            // An empty result leaves the strip hidden, as processCreateView set it.
            if (fragment != null && fragment.getActivity() != null && !listCollection.isEmpty()) {
                fragment.buildListCollection(listCollection);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    private void showListCollections() {
        new BuildListCollection(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Moves the first collection whose hashtag is exactly "funnyringtone" to the front of the
     * given list, changing that list in place. For example, [a, funny, b] becomes [funny, a, b].
     * It then fills or creates the strip adapter and shows the strip.
     */
    private void buildListCollection(List<Collection> collections) {
        CollectionAdapter collectionAdapter = (CollectionAdapter) rvCollection.getAdapter();
        // find collection for FUNNYRINGTONE
        Collection collectionFunny = null;
        for (int i = 0; i<  collections.size();i++) {
            Collection item = collections.get(i);
            if ("funnyringtone".equals(item.getHashtag())) {
                collectionFunny = item;
                collections.remove(i);
                break;
            }
        }
        if (collectionFunny != null) collections.add(0, collectionFunny);

        if (collectionAdapter == null) {
            CollectionAdapter adapter = new CollectionAdapter(collections);
            adapter.setLoadViewListener(loadListenerCollection);
            rvCollection.setAdapter(adapter);
        } else {
            collectionAdapter.setList(collections);
        }
        showOrHideCollection(true);
        otherCollection.setVisibility(View.VISIBLE);
    }
    /**
     * The bound item view's tag holds its ViewHolder, and the holder's layout carries the
     * Collection as its own tag, which the click handler reads.
     */
    private ViewBinder loadListenerCollection = new ViewBinder() {
        @Override
        public void setListener(View view) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        RingtonePlayer.getInstance().pause();
                        Collection item = (Collection) view.getTag();
                        // Collection clicks always pass an empty key, so only the id selects what
                        // is loaded.
                        doSearchCollection("", item.getId());
                        // Both the outer scroll view and the list are reset to the top, so the new
                        // collection starts at its first row under its name.
                        scrollView.fullScroll(View.FOCUS_UP);
                        scrollView.smoothScrollTo(0, 0);
                        recyclerView.scrollToPosition(0);
                        nameCollection.setText(item.getName());
                    } catch (Exception e) {
                        RingtoneUtils.logMessage("exception " + e);
                    }
                }
            };
            CollectionAdapter.ViewHolder viewHolder = (CollectionAdapter.ViewHolder) view.getTag();
            viewHolder.layout.setOnClickListener(listener);
        }
    };
    private void doSearchCollection(String keyCollection, String collectionId) {
        new LoadDetailCollectionTask(this, keyCollection).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, collectionId);
    }

    /**
     * The more-apps list is only the last step of the home path, so without a network the progress
     * that step would hide is hidden here instead.
     */
    private void loadMoreApps() {
        // The more-apps list is skipped without a network, and the progress is hidden here then.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            new MoreAppTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getBaseActivity().hideProgress();
        }
    }

    /**
     * Fetches the more-apps list in the background and hands it to the list adapter. The progress
     * is shown before the fetch and hidden after it, but only while the fragment is still
     * attached.
     */
    private static class MoreAppTask extends AsyncTask<String, Integer, List<ModelMoreApp>> {
        private WeakReference<ListRingtoneFragment> weakReference;

        private MoreAppTask(ListRingtoneFragment listRingtoneFragment) {
            weakReference = new WeakReference<>(listRingtoneFragment);
        }

        @Override
        public List<ModelMoreApp> doInBackground(String... params) {
            return RingtoneRepository.getMoreApps();
        }

        @Override
        public void onPostExecute(List<ModelMoreApp> modelList) {
            super.onPostExecute(modelList);
            ListRingtoneFragment fragment  = weakReference.get();
            if (fragment == null || fragment.getActivity() == null) {
                cancel(true);
            } else {
                fragment.getBaseActivity().hideProgress();
                // An empty list adds nothing to the adapter.
                if (modelList.size() > 0)
                    fragment.showMoreApp(modelList);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ListRingtoneFragment fragment  = weakReference.get();
            if (fragment == null || fragment.getActivity() == null) {
                cancel(true);
            } else {
                fragment.getBaseActivity().showProgress();
            }
        }
    }

    /**
     * Does nothing until the ringtone adapter exists.
     */
    private void showMoreApp(List<ModelMoreApp> moreApps) {
        if (adapterListRingTone!= null) {
            adapterListRingTone.setMoreAppList(moreApps);
        }
    }


    /**
     * Resets the view to the home state: the default title, both lists scrolled to the start and
     * the app bar expanded. It then rebuilds the home list on the main thread with isHome true, so
     * the more-apps step runs again.
     */
    private void refreshFragment() {
        nameCollection.setText(R.string.title_ringtone);
        scrollView.fullScroll(View.FOCUS_UP);
        scrollView.smoothScrollTo(0, 0);
        recyclerView.scrollToPosition(0);
        rvCollection.scrollToPosition(0);
        appBarLayout.setExpanded(true, true);
        showListRingtone(buildHomeList(), true);
    }
 }
