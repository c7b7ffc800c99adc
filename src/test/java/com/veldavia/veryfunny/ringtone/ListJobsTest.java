/*
 * Robolectric tests that drive MainActivity, DetailActivity and SearchActivity against
 * RingtoneServer and read the results back from the RecyclerView adapters. Background work is
 * awaited with settleUntil, which moves the clock in 100 ms steps until a condition holds, or
 * fails after 30 s of clock. homeView finds the home fragment's view. rowNames keeps only Ringtone
 * items, so more-app rows do not count toward row totals. iconRes turns an icon back into the
 * resource it was made from. Some checks go straight to model classes: Collection equality and
 * RingtoneRepository.PopularityComparator.
 */
package com.veldavia.veryfunny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bluesky.veryfunny.ringtone.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.adapter.CollectionAdapter;
import com.veldavia.veryfunny.ringtone.adapter.ListProclivityAdapter;
import com.veldavia.veryfunny.ringtone.adapter.ListRingtoneAdapter;
import com.veldavia.veryfunny.ringtone.adapter.SearchAutoCompleteAdapter;
import com.veldavia.veryfunny.ringtone.fragment.ListRingtoneFragment;
import com.veldavia.veryfunny.ringtone.model.Collection;
import com.veldavia.veryfunny.ringtone.model.ModelMoreApp;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;


/**
 * The list jobs of JOBS.md: the home list (3), preview in a row (4), a row opening the detail
 * screen (5) and search (11), against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest extends AppLauncher.WithServer {

    /** Job 3: the server's default ringtones, its collections and more apps; a collection tap lists its ringtones. */
    @Test
    public void homeListShowsServerRingtonesAndCollections() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = homeView(main);
        RecyclerView list = home.findViewById(R.id.lv_ringtone);
        // Waits for all three conditions together, since the ringtones and the more-app row come
        // in by separate requests and either may land first.
        settleUntil(() -> list.getAdapter() != null && rowNames(list).size() == 10
                && "Morning Bell".equals(rowNames(list).get(0))
                && ((ListRingtoneAdapter) list.getAdapter()).getItem(list.getAdapter().getItemCount() - 1) instanceof ModelMoreApp);
        // The server's ten most downloaded for the US (the bundled list starts otherwise).
        assertEquals(Arrays.asList("Morning Bell", "Old Phone Ring", "Rooster Wake Up", "Soft Marimba", "Rain On Leaves",
                "Laughing Duck", "Digital Beep", "Ocean Waves", "Retro Arcade", "Birds At Dawn"), rowNames(list));
        // getmTilte is called by its own name; the last adapter item is the more-app row, not a
        // ringtone.
        assertEquals("Wallpapers HD", ((ModelMoreApp) ((ListRingtoneAdapter) list.getAdapter())
                .getItem(list.getAdapter().getItemCount() - 1)).getmTilte());

        RecyclerView strip = home.findViewById(R.id.rvCollection);
        settleUntil(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 5);
        View funny = null;
        // Each position is scrolled to before its holder is read, because
        // findViewHolderForAdapterPosition only finds rows that are laid out; the loop stops at
        // the first "Funny Sounds".
        for (int i = 0; funny == null && i < 5; i++) {
            strip.scrollToPosition(i);
            AppLauncher.settle(200);
            CollectionAdapter.ViewHolder holder = (CollectionAdapter.ViewHolder) strip.findViewHolderForAdapterPosition(i);
            if ("Funny Sounds".equals(((Collection) holder.layout.getTag()).getName())) funny = holder.layout;
        }
        // A collection with funny's id is funny, in a hash set too, whatever its hashtag.
        Collection same = new Collection().setId(((Collection) funny.getTag()).getId());
        same.setHashtag("funny2");
        // Two items in the set collapsing to one shows that equals and hashCode both ignore the
        // differing hashtag.
        assertEquals(1, new HashSet<>(Arrays.asList((Collection) funny.getTag(), same)).size());
        funny.performClick();
        // The click replaces the home rows with the collection's 8 ringtones.
        settleUntil(() -> rowNames(list).size() == 8);
        assertEquals(Arrays.asList("Rooster Wake Up", "Laughing Duck", "Retro Arcade", "Cat Meow", "Kuckucksuhr",
                "Bike Horn", "Frog Chorus", "Whistle Tune"), rowNames(list));
        // Sorted by count, a ringtone whose count is no number goes last, whichever way it comes in.
        Ringtone counted = new Gson().fromJson("{\"id\":\"1\",\"url\":\"a.mp3\",\"count\":\"5\"}", Ringtone.class);
        Ringtone unknown = new Gson().fromJson("{\"id\":\"2\",\"url\":\"b.mp3\",\"count\":\"n/a\"}", Ringtone.class);
        RingtoneRepository.PopularityComparator byCount = new RingtoneRepository.PopularityComparator(false);
        // The comparator returns exactly -1 and 1 here, not just any negative or positive value.
        assertEquals(-1, byCount.compare(counted, unknown));
        assertEquals(1, byCount.compare(unknown, counted));
        assertEquals("Funny Sounds", ((TextView) home.findViewById(R.id.name_collection)).getText().toString());

        // A ringtone's detail screen opened and closed leaves the collection as it was.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AppLauncher.settle(2000);
        detail.pause().stop().destroy();
        AppLauncher.settle(1000);
        assertEquals("Rooster Wake Up", rowNames(list).get(0));
        assertEquals("Funny Sounds", ((TextView) home.findViewById(R.id.name_collection)).getText().toString());

        // Re-selecting the first tab brings the home list back.
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(0).select();
        settleUntil(() -> rowNames(list).size() == 10 && "Morning Bell".equals(rowNames(list).get(0)));
        // The heading goes back to "Ringtone" along with the ten home rows.
        assertEquals("Ringtone", ((TextView) home.findViewById(R.id.name_collection)).getText().toString());
    }

    /** Job 3 offline: the home list shows, and the progress goes with the more-apps rows it skips. */
    @Test
    public void homeListOfflineHidesTheProgress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With a null active network, the app's connectivity checks see the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = homeView(main).findViewById(R.id.lv_ringtone);
        settleUntil(() -> list.getAdapter() != null && !rowNames(list).isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar_loading).getVisibility());
    }

    /** Job 3: a more-app image that comes as no picture leaves no cache file, so it is fetched again. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUndecodableImageLeavesNoCacheFile() {
        Context app = RuntimeEnvironment.getApplication();
        // doInBackground is called directly on the test thread, with no executor involved.
        ImageDownloadTask task = new ImageDownloadTask(app, new ImageView(app));
        // The URL returns JSON rather than an image, so decoding fails and the task returns null.
        assertNull(task.doInBackground(ApiConfig.DEFAULT_DOMAIN + "/rest/country?lang=en_US"));
        // Checks the cache file named after that URL tail, so the next request downloads again.
        assertFalse(task.getImageFile(app, "country?lang=en_US").exists());
    }

    /** Job 4 and 5: a row's icon plays and pauses its ringtone; the row opens DetailActivity with it. */
    @Test
    public void rowPlaysPausesAndOpensDetail() throws Exception {
        // Every source reports a 3000 ms duration and a preparation delay of 0, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = homeView(main).findViewById(R.id.lv_ringtone);
        settleUntil(() -> list.getAdapter() != null && rowNames(list).size() > 1);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        ImageView icon = row.findViewById(R.id.icon_list_ringtone_status);
        Ringtone ringtone = (Ringtone) ((ListRingtoneAdapter) list.getAdapter()).getItem(1);
        RingtonePlayer player = RingtonePlayer.getInstance();

        icon.performClick();
        // Waits for both the player state and the icon, since the icon changes on the main thread
        // after the player does.
        settleUntil(() -> player.isPlaying() && iconRes(icon) == R.drawable.icon_playing);
        // getRingtoneId is compared as text because the ringtone's id is a string.
        assertEquals(ringtone.id(), String.valueOf(player.getRingtoneId()));

        icon.performClick();
        settleUntil(() -> !player.isPlaying() && iconRes(icon) == R.drawable.icon_normal);
        // The second tap pauses the shared MediaPlayer rather than stopping or releasing it.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player.mediaPlayer).getState());

        row.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The adapter records row 1 as the one clicked.
        assertEquals(1, ((ListRingtoneAdapter) list.getAdapter()).positionClickTarget);
        // The ring_data extra is JSON that Gson reads back into the same ringtone.
        Ringtone sent = new Gson().fromJson(detail.getStringExtra("ring_data"), Ringtone.class);
        assertEquals(ringtone.id(), sent.id());
        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        assertEquals(ringtone.name(), ((TextView) screen.findViewById(R.id.name_ringtone)).getText().toString());
    }

    /** Job 4: a row started while another row's ringtone still prepares plays on past the prepare timeout. */
    @Test
    public void rowStartedDuringAnotherPrepareKeepsPlaying() throws Exception {
        // The first source never finishes preparing; the next ones are ready at once.
        int[] sources = {0};
        // The counter lives in an array so the lambda can change it: the first source gets delay
        // -1, which never finishes preparing, and every later one gets 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, sources[0]++ == 0 ? -1 : 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = homeView(main).findViewById(R.id.lv_ringtone);
        settleUntil(() -> list.getAdapter() != null && rowNames(list).size() > 3);
        RingtonePlayer player = RingtonePlayer.getInstance();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.icon_list_ringtone_status).performClick();
        // The counter reaching 1 means the first source is preparing, so the next click lands
        // while that prepare is still pending.
        settleUntil(() -> sources[0] == 1);
        ImageView icon = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.icon_list_ringtone_status);
        icon.performClick();
        settleUntil(() -> player.isPlaying() && iconRes(icon) == R.drawable.icon_playing);
        // 11 s of clock lets any timer set for the stuck first prepare fire; the asserts show it
        // did not stop the second ringtone or reset its icon.
        AppLauncher.settle(11000);
        assertTrue(player.isActive());
        assertEquals(R.drawable.icon_playing, iconRes(icon));
    }

    /** Job 11: trends for an empty box, suggestions for typed text, results paged by load-more. */
    @Test
    public void searchListsTrendsSuggestionsAndPagedResults() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.icon_search_top).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView results = search.findViewById(R.id.list_search_ringtone);
        // More than 4 children means the first four trend rows are bound and can be read.
        settleUntil(() -> results.getAdapter() instanceof ListProclivityAdapter && results.getChildCount() > 4);
        List<String> trends = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            trends.add(((TextView) results.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        // Row 0 is left out of the check; rows 1 to 3 are the hashtag trends.
        assertEquals(Arrays.asList("#topnew", "#topdown", "#downworldwide"), trends.subList(1, 4));

        SearchAutoCompleteTextView box = search.findViewById(R.id.input_search);
        box.requestFocus();
        // The box has focus, so setting text runs its adapter's filter, which fetches suggestions
        // from the server off the main thread.
        box.setText("bell");
        SearchAutoCompleteAdapter suggestions = (SearchAutoCompleteAdapter) box.getAdapter();
        settleUntil(() -> suggestions.getCount() > 0);
        for (int i = 0; i < suggestions.getCount(); i++) {
            // The match ignores case, so "Bell" and "bell" both pass.
            assertTrue(suggestions.getItem(i).name().toLowerCase().contains("bell"));
        }

        int pageSize = RingtoneRepository.pageSize;
        // pageSize is static and shared by all tests; at 6, the 8 results need a second page, and
        // finally restores the old value even on failure.
        RingtoneRepository.pageSize = 6;
        try {
            // An empty box brings the trend rows back in place of the suggestions.
            box.setText("");
            AppLauncher.settle(1000);
            // The first trend row searches the first keyword, "message", with 8 ringtones.
            results.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The first page holds exactly pageSize, 6, ringtones.
            settleUntil(() -> results.getAdapter() instanceof ListRingtoneAdapter && results.getAdapter().getItemCount() == 6);
            assertEquals("search_trends", box.getText().toString());
            // Scrolling far past the end triggers load-more, which adds the remaining 2 for 6 + 2
            // = 8.
            results.scrollBy(0, 10000);
            settleUntil(() -> results.getAdapter().getItemCount() == 8);
            ListRingtoneAdapter adapter = (ListRingtoneAdapter) results.getAdapter();
            assertEquals("Soft Marimba", ((Ringtone) adapter.getItem(0)).name());
            // Index 6 is the first item of the second page.
            assertEquals("Crystal Chime", ((Ringtone) adapter.getItem(6)).name());
        } finally {
            RingtoneRepository.pageSize = pageSize;
        }
    }

    private static View homeView(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Returns the first ListRingtoneFragment found; its view is null if the fragment has
            // no view yet.
            if (fragment instanceof ListRingtoneFragment) return fragment.getView();
        }
        throw new AssertionError("no home fragment");
    }

    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        ListRingtoneAdapter adapter = (ListRingtoneAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // More-app rows are skipped, so counts like 10 and 8 refer to ringtones only.
            if (adapter.getItem(i) instanceof Ringtone) names.add(((Ringtone) adapter.getItem(i)).name());
        }
        return names;
    }

    private static int iconRes(ImageView icon) {
        // 0 means no drawable is set; Android never uses 0 as a resource id, so it cannot match a
        // real icon.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Moves the clock while background tasks (network, AsyncTask, the player's thread) run. */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 settle steps of 100 ms, 30 s of clock, each with 20 ms of real sleep for
        // background threads; then the assertion reports "timed out".
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            AppLauncher.settle(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
