/*
 * Tests the detail screen's ringtone actions and RingtoneUtils' rules under Robolectric, with the
 * stub server serving tone files and lists. The actions are setting ringtone, notification and
 * alarm sounds, setting a contact's tone, downloading, favourites, the unlock question and the
 * drawer items; the rules cover counters, caches and file handling. A fake media store provider
 * records the rows the app inserts and serves each row's file, so RingtoneManager's defaults can
 * be followed back to a file on disk. Setup grants permissions and clears RingtoneUtils' static
 * caches and counter before each test. Helpers open the detail screen, walk the dialogs it starts,
 * read a MainActivity tab's list and count the server's requests for a tone's file.
 */
package com.veldavia.veryfunny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bluesky.veryfunny.ringtone.R;
import com.google.android.material.navigation.NavigationView;
import com.veldavia.veryfunny.ringtone.adapter.ListRingtoneAdapter;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.RingtoneServer;

/**
 * Jobs 6-10 and 13 of JOBS.md and the rules of RingtoneUtils and NetworkUtils, run from the app's
 * start-up (the Application of the manifest) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsJobsTest extends AppLauncher.WithServer {
    private Application app;

    /**
     * The device's media store: the rows the app inserts, each opened as the file its _data names.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Row ids are 1-based list positions; deleted rows become null instead of being removed,
         * so the ids of later rows stay valid.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /** Removes the rows whose _data is the one given ("_data=?"); the other rows keep their ids. */
        @Override
        public int delete(Uri uri, String s, String[] a) {
            int deleted = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && a[0].equals(rows.get(i).getAsString("_data"))) {
                    rows.set(i, null);
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Appends and returns the new size as the id: the first row gets 1, the third 3.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ids outside 1..size and deleted rows are answered with FileNotFoundException, as a
            // missing file.
            int id = (int) ContentUris.parseId(uri);
            if (id < 1 || id > rows.size() || rows.get(id - 1) == null) throw new FileNotFoundException(uri.toString());
            // The file named by the row's _data path is opened read-only.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Takes the id straight as a list index without the checks openFile makes: an id outside
         * the list throws IndexOutOfBoundsException, and a deleted row gives null.
         */
        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants storage, boot and contacts permissions up front, so the permission checks in the
        // code under test pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The sandbox keeps static fields from test to test.
        RingtoneUtils.clearAllCaches();
        RingtoneUtils.resetRingtoneCounter();
    }

    /** The default online list that start-up stores from the server. */
    private List<Ringtone> startupList() throws Exception {
        // Waits up to 100 rounds of 100 ms, about ten seconds, for start-up to fill the list; past
        // that the list is returned as it is, possibly empty.
        for (int i = 0; i < 100 && RingtoneUtils.getDefaultOnlineRingtones().isEmpty(); i++) {
            AppLauncher.settle(100);
        }
        return RingtoneUtils.getDefaultOnlineRingtones();
    }

    private MediaStoreProvider mediaStore() {
        // Registered under the media authority, so media store inserts and file opens reach this
        // provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // RingtoneManager asks for the type of the uri with the user id in its authority.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        return media;
    }

    private DetailActivity detail(Ringtone ringtone) {
        // The ringtone is passed as its toString text under ring_data.
        Intent intent = new Intent(app, DetailActivity.class).putExtra("ring_data", ringtone.toString());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static int requestsFor(Ringtone ringtone) {
        int count = 0;
        // Counts across the server's whole request log, so tests compare a count before and after
        // an action rather than an absolute number.
        for (String request : RingtoneServer.start().requests()) {
            if (request.contains("/ringstorage/" + ringtone.getUrl())) count++;
        }
        return count;
    }

    private static Intent nextStarted(Activity activity, Class<?> expected) {
        // Takes the next started intent off the queue and checks its target class, so repeated
        // calls walk the started activities in order.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Says yes to the confirm dialog that a set opens. */
    private static void confirm(DetailActivity detail) throws Exception {
        Robolectric.buildActivity(DialogConfirmSetting.class, nextStarted(detail, DialogConfirmSetting.class))
                .setup().get().findViewById(R.id.btn_yes).performClick();
        // The short settle lets the approval be handled before the caller looks at what the set
        // started next.
        AppLauncher.settle(100);
    }

    /** The list of a MainActivity tab. */
    private ListRingtoneAdapter tabList(int tab) throws Exception {
        // A new MainActivity on each call; selecting the tab and settling lets the pager create
        // that page and load its list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        AppLauncher.settle(300);
        // instantiateItem is called only to get the fragment for that position, whose RecyclerView
        // holds the adapter.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        return (ListRingtoneAdapter) ((RecyclerView) page.getView().findViewById(R.id.lv_ringtone)).getAdapter();
    }

    private static Ringtone item(ListRingtoneAdapter list, int position) {
        return (Ringtone) list.getItem(position);
    }

    @Test
    public void job6_setsTheRingtoneNotificationAndAlarm() throws Exception {
        MediaStoreProvider media = mediaStore();
        // "Try it" plays through a player of its own, as the ring volume is up.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded, so the last one is the one the try button
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every data source reports a 3000 ms duration and no preparation delay, so players can
        // prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Ringtone ringtone = startupList().get(0);
        // File requests for this tone before any set, so the end can show that all three sets
        // together fetched it once.
        int fetched = requestsFor(ringtone);
        DetailActivity detail = detail(ringtone);
        // actions and types run in parallel: the call, SMS and alarm buttons set the ringtone,
        // notification and alarm defaults in that order.
        int[] actions = {R.id.layout_setting_call, R.id.layout_setting_sms, R.id.layout_setting_alarm};
        MediaType[] types = {MediaType.RINGTONE, MediaType.NOTIFICATION, MediaType.ALARM};
        for (int i = 0; i < actions.length; i++) {
            detail.findViewById(actions[i]).performClick();
            confirm(detail);
            // 1500 ms gives the download or copy and the media store insert time to finish before
            // the success dialog is read.
            AppLauncher.settle(1500);
            DialogSettingRingtoneSuccess success = Robolectric.buildActivity(DialogSettingRingtoneSuccess.class,
                    nextStarted(detail, DialogSettingRingtoneSuccess.class)).setup().get();
            // Only the notification case checks the dialog's message text.
            if (types[i] == MediaType.NOTIFICATION) {
                assertEquals(app.getString(R.string.title_popup_set_notifi_succes),
                        ((TextView) success.findViewById(R.id.txtMessageDialog)).getText().toString());
            }
            // "Try it" plays the tone just set, not one set before on this screen.
            success.findViewById(R.id.btn_yes).performClick();
            AppLauncher.settle(100);
            // The newest player is the one the try button made; its source must be the default
            // just set for this type.
            ShadowMediaPlayer tried = players.get(players.size() - 1);
            assertEquals(DataSource.toDataSource(app, RingtoneManager.getActualDefaultRingtoneUri(app, types[i].getFlag())),
                    tried.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, tried.getState());
        }
        // Each default still points at its own row, with the file in its type's folder: downloaded
        // once, then copied from the local file.
        for (MediaType type : types) {
            // The default is a content uri whose trailing id picks a row in the fake provider.
            ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, type.getFlag()));
            // The row carries the flag for its type under that type's setting key.
            assertTrue(row.getAsBoolean(type.getSettingKey()));
            File file = new File(row.getAsString("_data"));
            assertTrue(file.length() > 0);
            assertEquals(type.getFolderName(), file.getParentFile().getName());
        }
        assertEquals(fetched + 1, requestsFor(ringtone));
    }

    /** A touch outside the confirm dialog closes it as No does: the refusal is broadcast. */
    @Test
    public void job6_aTouchOutsideTheConfirmDialogRefuses() throws Exception {
        DetailActivity detail = detail(startupList().get(0));
        detail.findViewById(R.id.layout_setting_call).performClick();
        DialogConfirmSetting dialog = Robolectric.buildActivity(DialogConfirmSetting.class,
                nextStarted(detail, DialogConfirmSetting.class)).setup().get();
        // ACTION_OUTSIDE at 0,0 stands for a touch beyond the dialog's window.
        dialog.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(dialog.isFinishing());
        // The first SETTING_CONFIRM broadcast is read; when none was sent an empty intent stands
        // in, and the default of true then fails the assert.
        Intent result = shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> "SETTING_CONFIRM".equals(sent.getAction())).findFirst().orElse(new Intent());
        assertFalse(result.getBooleanExtra("isApproved", true));
    }

    @Test
    public void job7_setsAContactsRingtone() throws Exception {
        MediaStoreProvider media = mediaStore();
        DetailActivity detail = detail(startupList().get(1));
        // After the confirm dialog's yes, the screen asks for a contact through ACTION_PICK.
        detail.findViewById(R.id.layout_setting_contact).performClick();
        confirm(detail);
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
        // receiveResult hands the picked contact back to the activity as a real picker would.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        AppLauncher.settle(1500);
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(app.getContentResolver()).getUpdateStatements();
        // The last update writes custom_ringtone on the contact; its value is a media store uri,
        // resolved through the fake provider to a file on disk.
        ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
        assertEquals(contact, update.getUri());
        ContentValues row = media.row(Uri.parse(update.getContentValues().getAsString("custom_ringtone")));
        assertTrue(new File(row.getAsString("_data")).exists());
    }

    @Test
    public void job8_downloadsForTheDownloadTab() throws Exception {
        // A tone the server doesn't have is not kept, and the download says it failed.
        DetailActivity gone = detail(Ringtone.newRingtone("9999", "Gone", "tones/gone.mp3"));
        gone.findViewById(R.id.icon_download).performClick();
        AppLauncher.settle(1500);
        assertTrue(RingtoneUtils.getCachedRingtones().isEmpty());
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        // After a failed download the online-set text stays hidden.
        assertEquals(View.GONE, gone.findViewById(R.id.text_set_online).getVisibility());
        Ringtone ringtone = startupList().get(2);
        detail(ringtone).findViewById(R.id.icon_download).performClick();
        AppLauncher.settle(1500);
        // The saved entry keeps the ringtone's id, and its file lands in the download folder.
        Ringtone saved = RingtoneUtils.getCachedRingtones().get(0);
        assertEquals(ringtone.id(), saved.id());
        assertEquals(MediaType.DOWNLOAD.getFolderName(), new File(saved.getFile()).getParentFile().getName());
        // Tab 2 is Download; its only item is the saved tone, marked offline.
        ListRingtoneAdapter downloads = tabList(2);
        assertEquals(1, downloads.getItemCount());
        assertFalse(item(downloads, 0).isOnline());
        // Offline from then on: the home list plays it from its file.
        List<Ringtone> home = startupList();
        // attachLocalFiles gives the home list's entry the path of the downloaded file.
        RingtoneUtils.attachLocalFiles(home);
        assertEquals(saved.getFile(), home.get(2).getFile());
    }

    @Test
    public void job9_favouritesAreListedDownloadedFirst() throws Exception {
        List<Ringtone> list = startupList();
        DetailActivity first = detail(list.get(0));
        // The icon switches to the filled drawable as soon as the tap is handled.
        first.findViewById(R.id.icon_favorite).performClick();
        ImageView icon = first.findViewById(R.id.icon_favorite);
        assertEquals(R.drawable.icon_favorited, shadowOf(icon.getDrawable()).getCreatedFromResId());
        DetailActivity second = detail(list.get(1));
        // The second tone is downloaded and then favourited; in the favourites tab it comes first
        // though it was added last.
        second.findViewById(R.id.icon_download).performClick();
        AppLauncher.settle(1500);
        second.findViewById(R.id.icon_favorite).performClick();
        ListRingtoneAdapter favourites = tabList(1);
        assertEquals(2, favourites.getItemCount());
        assertEquals(list.get(1).id(), item(favourites, 0).id());
        assertEquals(list.get(0).id(), item(favourites, 1).id());
    }

    private void answerQuestion(DetailActivity detail, boolean right) throws Exception {
        DialogRingtoneQuestion question = Robolectric.buildActivity(DialogRingtoneQuestion.class,
                nextStarted(detail, DialogRingtoneQuestion.class)).setup().get();
        // Splitting on runs of non-digits gives the two numbers as the first parts when the text
        // starts with a digit: "3 + 4 = ?" gives 3 and 4, so the right answer is 7 and the wrong
        // one 8.
        String[] sum = ((TextView) question.findViewById(R.id.question_txt)).getText().toString().split("\\D+");
        int answer = Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]) + (right ? 0 : 1);
        ((EditText) question.findViewById(R.id.answer)).setText(String.valueOf(answer));
        question.findViewById(R.id.answer_btn).performClick();
        AppLauncher.settle(200);
    }

    @Test
    public void job10_asksTheUnlockSumAfterMoreSetsThanAdCount() throws Exception {
        Ringtone ringtone = startupList().get(0);
        // With ad_count at 1, the two sets counted below exceed it, so the next set asks the
        // question first.
        AppPreferences.getInstance().put("ad_count", 1);
        RingtoneUtils.incrementRingtoneCounter();
        RingtoneUtils.incrementRingtoneCounter();
        DetailActivity detail = detail(ringtone);
        detail.findViewById(R.id.layout_setting_call).performClick();
        answerQuestion(detail, false);
        // A wrong sum shows the incorrect-answer toast; the right one then leads on to the confirm
        // dialog, which nextStarted asserts.
        assertEquals(app.getString(R.string.answer_incorrect), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.layout_setting_call).performClick();
        answerQuestion(detail, true);
        nextStarted(detail, DialogConfirmSetting.class);
    }

    @Test
    public void job13_drawerResetsRingtonesRatesMailsAndShowsThePolicy() throws Exception {
        mediaStore();
        // The ringtone in place when MainActivity opens is what the reset must bring back;
        // changing it afterwards shows the reset restores the saved uri rather than keeping the
        // current one.
        String saved = "content://media/internal/audio/media/40";
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, saved);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/41");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer item's handler as a tap would.
        drawer.getMenu().performIdentifierAction(R.id.reset_ringtone, 0);
        Robolectric.buildActivity(DialogConfirmResetRingtone.class, nextStarted(main, DialogConfirmResetRingtone.class))
                .setup().get().findViewById(R.id.btn_yes).performClick();
        AppLauncher.settle(200);
        assertEquals(Uri.parse(saved), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        drawer.getMenu().performIdentifierAction(R.id.vote_app, 0);
        // Rating opens this package's store page through a market uri.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.email, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        drawer.getMenu().performIdentifierAction(R.id.privacy_policy, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void toggleFavoriteAddsThenRemoves() {
        Ringtone a = Ringtone.newRingtone("1", "A", "tones/a.mp3");
        Ringtone b = Ringtone.newRingtone("2", "B", "tones/b.mp3");
        // toggleFavorite returns true when it adds and false when it removes; getFavorites keeps
        // the order of adding.
        assertTrue(RingtoneUtils.toggleFavorite(app, a));
        assertTrue(RingtoneUtils.toggleFavorite(app, b));
        assertEquals(Arrays.asList(a, b), RingtoneUtils.getFavorites(app));
        // A copy of the ringtone, as another list holds it, removes it.
        assertFalse(RingtoneUtils.toggleFavorite(app, a.clone()));
        assertFalse(RingtoneUtils.isFavorite(app, a));
        assertEquals(Arrays.asList(b), RingtoneUtils.getFavorites(app));
        // The same ringtone served from another url is still one, in a hash set too.
        assertEquals(1, new HashSet<>(Arrays.asList(b, Ringtone.newRingtone("2", "B", "tones/b2.mp3"))).size());
    }

    @Test
    public void setCounterStartsAgainOnANewDay() {
        // A past date under TODAY makes the stored count belong to an old day, so opening
        // MainActivity resets it to 0.
        AppPreferences.getInstance().put("TODAY", "20000101");
        RingtoneUtils.incrementRingtoneCounter();
        RingtoneUtils.incrementRingtoneCounter();
        RingtoneUtils.syncRingtoneCounter();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, RingtoneUtils.getRingtoneCounter());
        RingtoneUtils.incrementRingtoneCounter();
        // Opened again the same day: the count goes on.
        main.recreate();
        assertEquals(1, RingtoneUtils.getRingtoneCounter());
    }

    @Test
    public void getRingtoneFileDownloadsOnlineOnesAndCopiesLocalOnes() throws Exception {
        Ringtone online = startupList().get(3);
        int fetched = requestsFor(online);
        // The online tone is downloaded into the alarm folder.
        File file = RingtoneUtils.getRingtoneFile(app, online, MediaType.ALARM);
        assertEquals(MediaType.ALARM.getFolderName(), file.getParentFile().getName());
        assertTrue(file.length() > 0);
        // A clone with a file path counts as local, so the ringtone folder gets a copy of the same
        // length.
        Ringtone local = online.clone().setFile(file.getPath());
        File copy = RingtoneUtils.getRingtoneFile(app, local, MediaType.RINGTONE);
        assertEquals(MediaType.RINGTONE.getFolderName(), copy.getParentFile().getName());
        assertEquals(file.length(), copy.length());
        // A file already in the type's folder is reused.
        assertEquals(file, RingtoneUtils.getRingtoneFile(app, online, MediaType.ALARM));
        // Only the first call fetched from the server; the copy and the reused file made no
        // request.
        assertEquals(fetched + 1, requestsFor(online));
        // A tone the server doesn't have leaves no file.
        assertNull(RingtoneUtils.getRingtoneFile(app, Ringtone.newRingtone("9999", "Gone", "tones/gone.mp3"), MediaType.ALARM));
    }

    @Test
    public void isSameAppRefusesAnotherPackage() {
        assertTrue(RingtoneUtils.isSameApp(app));
        // The wrapper differs from the app only in its package name, so isSameApp decides by that
        // name.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.other.app";
            }
        };
        assertFalse(RingtoneUtils.isSameApp(other));
    }

    @Test
    public void offlineSubmitOpensTheRequireInternetDialog() {
        RequestNewRingActivity request = Robolectric.buildActivity(RequestNewRingActivity.class).setup().get();
        // With no active network, submitting opens the no-internet dialog instead of sending.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        request.clickSubmit(null);
        assertEquals(DialogRequireInternet.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The form without true tells no one.
        assertEquals("", RemoteLoader.fetchData(ApiConfig.backupHost));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anOpenedCollectionNotificationIsNotSentAgain() {
        AppPreferences.getInstance().put("lastCollection", "funny");
        // The extra says the app was opened from the collection notification; starting the splash
        // screen records lastCollection as sentCollection, so that collection is not notified
        // again.
        Intent opened = new Intent(app, StartAcitivity.class).putExtra("idLastSent", AlarmNotification.COLLECTION_NOTIFY_ID);
        Robolectric.buildActivity(StartAcitivity.class, opened).setup().get().finish();
        assertEquals("funny", AppPreferences.getInstance().getString("sentCollection"));
    }
}
