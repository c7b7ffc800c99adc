/*
 * Search screen that shows either keyword suggestions or paged ringtone results in one
 * RecyclerView, swapping the adapter between the two. search picks the path: a blank query runs
 * SuggestionsTask, which builds a keyword list that includes the three sort keywords. Any other
 * query runs SearchTask, which resolves it as a sort keyword, a collection hashtag or a category,
 * marks favorites and passes the list to showResults. The page field ties these together. It is
 * bumped on the UI thread before each SearchTask, then read by the task to choose the fetch and by
 * showResults to replace or extend the list. Both tasks hold the activity weakly and are cancelled
 * in onDestroy.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bluesky.veryfunny.ringtone.R;
import com.veldavia.veryfunny.ringtone.adapter.ListProclivityAdapter;
import com.veldavia.veryfunny.ringtone.adapter.ListRingtoneAdapter;
import com.veldavia.veryfunny.ringtone.adapter.SearchAutoCompleteAdapter;
import com.veldavia.veryfunny.ringtone.model.Collection;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends AdActivity implements View.OnClickListener {

  RecyclerView resultsList;
  SearchAutoCompleteTextView searchInput;
  ListRingtoneAdapter ringtoneAdapter;
  private ListProclivityAdapter proclivityAdapter;
  private ImageView searchButton;
  private SuggestionsTask suggestionsTask;
  private SearchTask searchTask;
  private ListRingtoneAdapter.OnLoadMoreListener loadMoreListener = new SearchLoadMoreListener(this);
  private EventCallback<KeyEvent> keyListener = new SearchKeyListener(this);
  private EventCallback<Ringtone> ringtoneUpdateListener = new RingtoneUpdateListener(this);

  /**
   * When present, a hashtag search looks up the collection by this ringtone's id instead of the
   * query. SearchTask clears it after that lookup.
   */
  Ringtone pendingRingtone;

  /**
   * Counts loaded result pages. search increments it on the UI thread before each SearchTask, so
   * the first fetch after a reset uses page 1.
   */
  int page = 0;

  /**
   * Synchronized so that overlapping suggestion tasks load keywords one at a time. A null result
   * or any exception gives an empty list.
   */
  private synchronized List<String> loadSuggestions() {
    List<String> suggests = new ArrayList<>();
    try {

      List<String> suggestions = RingtoneRepository.getKeywords();

      if (suggestions != null && !suggestions.isEmpty()) {
        suggests.addAll(suggestions);
      }
    } catch (Exception e) {
      RingtoneUtils.logError(e);
    }
    return suggests;
  }

  private void showResults(List<Ringtone> data) {
    // The first results create the adapter. After that, page 1 replaces the shown data with a
    // layout animation, and higher pages go through updateData.
    if (ringtoneAdapter == null) {
      ringtoneAdapter = new ListRingtoneAdapter(this, data, resultsList);
      ringtoneAdapter.setOnLoadMoreListener(loadMoreListener);
      ringtoneAdapter.addUpdateEventListener(ringtoneUpdateListener);
    } else if (page <= 1) {
      ringtoneAdapter.setDataChange(data);
      resultsList.scheduleLayoutAnimation();
    } else {
      ringtoneAdapter.updateData(data);
    }

    ringtoneAdapter.setLoadMoreDone(true);

    // Reattaches the ringtone adapter when the list still shows the suggestion adapter, as after a
    // blank search followed by a real one.
    if (!(resultsList.getAdapter() instanceof ListRingtoneAdapter)) {
      resultsList.setAdapter(ringtoneAdapter);
    }
  }

  /**
   * A blank query resets paging and loads keywords. Other queries advance page by one, so each
   * call fetches the next page; onClick resets it to 0 for a fresh search.
   */
  void search(String query) {
    if (!NetworkUtils.isNetworkAvailable(getApplicationContext(), true)) return;
    showProgress();
    if(RingtoneUtils.isBlank(query)){
      page = 0;
      suggestionsTask = new SuggestionsTask(this);
      suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }else {
      toggleKeyboard(View.GONE);
      page += 1;
      searchTask = new SearchTask(this);
      searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }
  }

  Collection findCollection(String group) {
    // Strips every # before matching, so #Funny and Funny compare the same. Id, name and hashtag
    // are each compared ignoring case, and the first match wins.
    try {
      group = group.replace("#", "");

      List<Collection> collections = RingtoneRepository.getCollections(false);
      // With no collections loaded, it starts the loader and this call returns null, since the
      // loop has nothing to scan.
      if (collections.size() == 0) {
        RingtoneRepository.startCollectionLoader();
      }

      for (Collection item : collections) {
        if (item.getId().equalsIgnoreCase(group) || item.getName().equalsIgnoreCase(group) || item.getHashtag().equalsIgnoreCase(group)) {
          return item;
        }
      }
    } catch (Exception e) {
      RingtoneUtils.logError(e);
    }
    return null;
  }

  final void toggleKeyboard(int visible)
  {
    // Any value other than View.VISIBLE hides the keyboard; focus is cleared first in both cases.
    searchInput.clearFocus();

    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    if (visible == View.VISIBLE) {
      imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    } else {
      imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  @Override
  protected void setupContent(Bundle savedInstanceState) {
    setContentView(R.layout.activity_search);
    findAdViews();
    searchButton = (ImageView) findViewById(R.id.button_search_top);
    searchButton.setOnClickListener(this);

    searchInput = (SearchAutoCompleteTextView) findViewById(R.id.input_search);
    searchInput.setEventListener(keyListener);
    // Threshold 1 makes filtering start after a single typed character.
    searchInput.setThreshold(1);
    searchInput.setTypeface(RingtoneUtils.getRegularTypeface(getApplicationContext()), Typeface.NORMAL);
    searchInput.setAdapter(new SearchAutoCompleteAdapter(this));
    searchInput.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
    searchInput.setOnItemClickListener(new SearchItemClickListener(this));

    findViewById(R.id.btn_back).setOnClickListener(new SearchBackClickListener(this));

    resultsList = (RecyclerView) findViewById(R.id.list_search_ringtone);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
    resultsList.setLayoutManager(layoutManager);
    resultsList.setItemAnimator(new DefaultItemAnimator());

    // An onSearchKey extra seeds both the field and the adapter's last key. Without it, the blank
    // search shows suggestions.
    String searchKey = getIntent().getStringExtra("onSearchKey");
    if (searchKey == null || searchKey.isEmpty()) {
      searchKey = "";
    } else {
      ((SearchAutoCompleteAdapter)searchInput.getAdapter()).setLastKeySearch(searchKey);
      searchInput.setText(searchKey);
    }

    search(searchKey.trim());
  }

  public void clickRequestNew(View view) {
    Intent intent = new Intent(getApplicationContext(), RequestNewRingActivity.class);
    startActivity(intent);
  }

  @Override
  public void finish() {
    super.finish();

    ringtoneAdapter = null;
    proclivityAdapter = null;
  }

  @Override
  public void onBackPressed() {
    // Playback stops on every Back press. With text in the field, Back clears it and shows
    // suggestions instead of leaving the screen.
    RingtonePlayer.getInstance().stop();

    String text = searchInput.getText().toString();
    if (!text.isEmpty()) {
      searchInput.setText("");
      search("");
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View view) {
    if (view == searchButton) {
      // Resetting to 0 makes search advance to page 1, so a new query replaces the list rather
      // than extending it.
      page = 0;
      search(searchInput.getText().toString());
    }
  }

  @Override
  public void onDestroy() {
    // cancel(true) interrupts a running fetch and keeps onPostExecute from running for the closing
    // screen.
    if (suggestionsTask != null) suggestionsTask.cancel(true);
    if (searchTask != null) searchTask.cancel(true);
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();

    RingtonePlayer.getInstance().pause();
  }

  private static class SearchTask extends AsyncTask<String, Void, List<Ringtone>> {

    private WeakReference<SearchActivity> activityRef;

    public SearchTask(SearchActivity context) {
      this.activityRef = new WeakReference<>(context);
    }

    /**
     * When a cached downloaded ringtone equals the item, that cached instance is returned instead.
     * Either way, the favorite flag is set from the saved favorites.
     */
    private List<Ringtone> markFavorites(Context ctx, List<Ringtone> data) {
      List<Ringtone> results = new ArrayList<>();
      List<Ringtone> favorites = RingtoneUtils.getFavorites(ctx);
      List<Ringtone> downloadedData = RingtoneUtils.getCachedRingtones();
      for (Ringtone item : data) {
        int index = downloadedData.indexOf(item);
        if (index >= 0) {
          results.add(downloadedData.get(index).favorite(favorites.contains(item)));
        } else {
          results.add(item.favorite(favorites.contains(item)));
        }
      }

      return results;
    }

    private List<Ringtone> fetchByKey(SearchActivity activity, String key){
      // Top and featured lists exist only as page 1 and give null for later pages, while the
      // worldwide list is paged. Null sends the caller on to a collection or category fetch.
      if (key.equals(RingtoneUtils.sortTopDown)) {
        if (activity.page == 1) {
          return RingtoneRepository.getTopRingtones();
        }
      } else if (key.equals(RingtoneUtils.sortNew)) {
        if (activity.page == 1) {
          return RingtoneRepository.getFeaturedRingtones();
        }
      } else if(key.equals(RingtoneUtils.sortDownWorldwide)){
        return RingtoneRepository.getTopDownRingtones(activity.page);
      }
      return null;
    }

    @Override
    protected List<Ringtone> doInBackground(String... params) {
      SearchActivity activity = activityRef.get();
      if (activity == null) return Collections.emptyList();
      String key = params[0];
      List<Ringtone> list = new ArrayList<>();
      try {
        List<Ringtone> results = fetchByKey(activity, key);

        // A # key of at least three characters, such as #ab, is tried as a collection. A matching
        // collection's hashtag is retried as a sort keyword. If that gives nothing, page 1 loads
        // the collection's ringtones by id, and any other page returns null, which shows the
        // no-record toast.
        if (results == null && key.startsWith("#") && key.length() > 2) {
          Collection collection = activity.findCollection(activity.pendingRingtone != null ? activity.pendingRingtone.id() : key);
          if (collection != null) {
            results = fetchByKey(activity, collection.getHashtag());

            if (results == null) {
              if (activity.page != 1) return null;
              results = RingtoneRepository.getRingtonesByQuery("", collection.getId());
            }
          }
          // Cleared even when no collection matched, so the ringtone id is used for one lookup
          // only.
          activity.pendingRingtone = null;
        }

        if (results == null) {
          // Anything still unresolved is fetched as a category for the current page.
          results = RingtoneRepository.getRingtonesByCategory(key, activity.page);
        }

        results = markFavorites(activity.getApplicationContext(), results);
        return results;
      } catch (Exception e) {
        // Any failure, including one in markFavorites, yields the empty list and so the no-record
        // toast.
        RingtoneUtils.logError(e);
      }
      return list;
    }

    @Override
    protected void onPostExecute(List<Ringtone> data) {
      SearchActivity activity = activityRef.get();
      if (activity == null || activity.getApplicationContext() == null) return;
      activity.hideProgress();

      // Null or empty data leaves the current list in place and only shows a toast.
      if (data == null || data.size() == 0) {
        Toast.makeText(activity, R.string.no_record, Toast.LENGTH_SHORT).show();
      } else {
        activity.showResults(data);
      }
    }
  }

  static class SuggestionsTask extends AsyncTask<Void, Void, List<String>> {
    private WeakReference<SearchActivity> activityRef;

    private SuggestionsTask(SearchActivity context) {
      this.activityRef = new WeakReference<>(context);
    }

    @Override
    protected List<String> doInBackground(Void... params) {
      SearchActivity activity = activityRef.get();
      if (activity == null) return Collections.emptyList();
      return activity.loadSuggestions();
    }

    @Override
    protected void onPostExecute(List<String> suggestions) {
      SearchActivity activity = activityRef.get();
      if (activity == null) return;
      activity.hideProgress();

      List<String> keywords = new ArrayList<>();

      // The list holds the first suggestion, then sortNew, sortTopDown and sortDownWorldwide, then
      // suggestions from index 4 on. With five suggestions a to e it reads a, the three sort
      // keywords, e, so b to d are not shown. With no suggestions it holds only the three sort
      // keywords.
      if (suggestions.size() > 0) {
        //Add first element
        keywords.add(0, suggestions.get(0));
      }
      // Add the sort keywords
      keywords.addAll(Arrays.asList(RingtoneUtils.sortNew, RingtoneUtils.sortTopDown, RingtoneUtils.sortDownWorldwide));
      if (suggestions.size() > keywords.size()) {
        keywords.addAll(suggestions.subList(keywords.size(), suggestions.size()));
      }

      // The suggestion adapter is built once per activity, so later blank searches reuse the first
      // keyword list.
      if (activity.proclivityAdapter == null) {
        activity.proclivityAdapter = new ListProclivityAdapter(activity.getApplicationContext(), keywords);
        activity.proclivityAdapter.setClickItemListProclivity(new SearchTrendClickListener(this, activity));
      }

      LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down);
      activity.resultsList.setLayoutAnimation(animation);

      activity.resultsList.setAdapter(activity.proclivityAdapter);
    }
  }
}
