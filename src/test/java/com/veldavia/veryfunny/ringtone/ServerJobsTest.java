/*
 * Runs the app's server-backed background work against a local stub server under Robolectric: the
 * start-up config and default list, the ringtone request form, notification fetching and
 * scheduling, the remote config, origin storage polling and the retry to the fallback host. Before
 * each test, setup starts the server, reads its host from a test resource and clears
 * RemoteLoader's cache, and only then creates the Application, waiting until start-up has stored
 * the default online list. Assertions read what the app stored in AppPreferences and ApiConfig and
 * which requests the server logged, found through arrived. Tests that depend on the clock shift
 * the default time zone, and teardown restores it.
 */
package com.veldavia.veryfunny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.bluesky.veryfunny.ringtone.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.model.CommonInfo;
import com.veldavia.veryfunny.ringtone.model.Notify;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import stubserver.RingtoneServer;

/**
 * Issue 3's jobs against the stub server: start-up config (1), ringtone request (12),
 * notifications (15), remote config (16), origin storage (17), and RemoteLoader's fallback host.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServerJobsTest extends AppLauncher.WithServer {
    /**
     * Captured when the test instance is built, before any test changes the default zone, so
     * restoreTimeZone can put it back; the tests that move the clock to noon would otherwise leak
     * their zone into later tests.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private RingtoneServer server;
    /**
     * Base URL read from endpoints.properties; every expected endpoint in the assertions is this
     * host plus a path, so the tests follow whatever address that resource gives.
     */
    private String host;

    /**
     * The server is up before Robolectric creates the Application, whose ConfigLoadTask then
     * loads the config; each test starts once the default list is stored.
     */
    @Before
    public void startServerThenApp() throws Exception {
        server = RingtoneServer.start();
        Properties setting = new Properties();
        // getResourceAsStream gives null when the resource is missing, and Properties.load then
        // throws, so setup fails before any test runs.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("endpoints.properties")) {
            setting.load(in);
        }
        host = setting.getProperty("host");
        // Cleared before the Application exists, so the start-up load works from an empty
        // RemoteLoader cache and not from anything an earlier test left in it.
        RemoteLoader.clearCache();
        // With LazyApplication ON the Application is created on first access, so this call, not
        // the runner, is what starts the app's start-up work.
        RuntimeEnvironment.getApplication();
        // waitFor polls until the condition holds; the default list key is filled from the
        // server's answer, so the start-up load has reached the server by then.
        AppLauncher.waitFor(() -> !AppPreferences.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA").isEmpty());
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void startUpAppliesTheServersConfigAndStoresTheDefaultList() {
        AppPreferences prefs = AppPreferences.getInstance();
        // The domains and await_send come from the server's config answer; the getInt default of 0
        // makes a missing key fail rather than match 120.
        assertEquals(host + "/full", prefs.getString("setting_domain"));
        assertEquals(host + "/ntf2", prefs.getString("setting_domain_ntf_v2"));
        assertEquals(120, prefs.getInt("await_send", 0));
        assertEquals("US", prefs.getCountry());
        assertEquals(host + "/full", ApiConfig.getInstance().getDomain());
        assertEquals("en_US", ApiConfig.getInstance().getLangCountry());
        // The format keeps two %s slots, for the language and the install id, which the origin
        // storage poll fills (see the request checked in
        // originStoragePollingPointsTheStorageAtTheAnswer).
        assertEquals(host + "/origin/rest/clientinfo?lang=%s&installid=%s", ApiConfig.clientInfoFormat);
        // Nulling the static field means the assertion sees the list as read after start-up, not a
        // value already held in the field.
        RingtoneUtils.defaultOnlineRingtones = null;
        List<String> defaults = names(RingtoneUtils.getDefaultOnlineRingtones());
        // The US list, in the server's order: "Rooster Wake Up" is not in the list for other countries.
        assertEquals(Arrays.asList("Morning Bell", "Old Phone Ring", "Rooster Wake Up"), defaults.subList(0, 3));
        // The notification data file under the cache directory is also written during start-up, so
        // its presence shows that step ran.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "files/notification.d").exists());
    }

    @Test
    public void aSubmittedRingtoneRequestArrivesWithItsFields() {
        // setup() drives the activity through create, start and resume, so its views exist for the
        // field edits below.
        RequestNewRingActivity activity = Robolectric.buildActivity(RequestNewRingActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_name)).setText("Ocean Dream");
        ((EditText) activity.findViewById(R.id.edt_singer)).setText("Blue Bay");
        ((EditText) activity.findViewById(R.id.edt_mail)).setText("fan@example.com");
        activity.clickSubmit(null);
        assertTrue(activity.isFinishing());
        // The request goes out after the activity finishes, so the test polls the server log for
        // it; the expected query shows URL encoding, a space as %20 and @ as %40.
        AppLauncher.waitFor(() -> arrived("/rest/feedback?") != null);
        // New is the option shown checked at first.
        assertTrue(arrived("/rest/feedback?").contains("type=new&title=Ocean%20Dream&singer=Blue%20Bay&email=fan%40example.com&lang=en_US"));
        // A fresh activity, since the first has finished; tapping the update option changes the
        // type sent from new to update.
        activity = Robolectric.buildActivity(RequestNewRingActivity.class).setup().get();
        activity.findViewById(R.id.txt_request_update).performClick();
        ((EditText) activity.findViewById(R.id.edt_name)).setText("Sea Song");
        activity.clickSubmit(null);
        // Matched by title rather than path because the earlier request to the same path is still
        // in the log; arrived returns the latest match.
        AppLauncher.waitFor(() -> arrived("title=Sea%20Song") != null);
        assertTrue(arrived("title=Sea%20Song").contains("/rest/feedback?type=update&"));
    }

    @Test
    public void twentySecondsAfterMainActivityStartsTheNotificationJobsAreScheduled() {
        Robolectric.buildActivity(MainActivity.class).setup();
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Right after setup the jobs are only posted to the main looper with a delay, so nothing
        // is pending yet.
        assertEquals(null, scheduler.getPendingJob(60001));
        // Robolectric's paused main looper runs only what is due, so idling 21 seconds passes the
        // 20-second delay and the posted scheduling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNotNull(scheduler.getPendingJob(60001));
        assertNotNull(scheduler.getPendingJob(0));
    }

    @Test
    public void theOnlineJobStoresTheServersNotifies() {
        NotificationOnlineJobService online = Robolectric.setupService(NotificationOnlineJobService.class);
        // Started by hand with null parameters rather than by the scheduler; the fetch completes
        // later, hence the waits below.
        online.onStartJob(null);
        AppPreferences prefs = AppPreferences.getInstance();
        // Waiting for both the stored set and the finish call keeps the assertions from seeing a
        // half-done job.
        AppLauncher.waitFor(() -> prefs.getStringSet("storageNotifies").size() == 3);
        AppLauncher.waitFor(() -> shadowOf(online).getIsJobFinished());
        // US gets every notify for all countries or for "us"; the collection one is kept as a record.
        assertEquals(Arrays.asList("7001", "7002", "7005"), storedNotifyIds());
        assertEquals("c2,#funny,Funny Sounds,Make them laugh,3h,all", prefs.getString("storageCollectionNotifies"));
        // The fetch used the notify domain stored at start-up (host + /ntf2) with the en_US
        // language.
        assertNotNull(arrived("GET /ntf2/rest/notifies?lang=en_US&"));
    }

    @Test
    public void afterBootTheNotifyJobShowsTheNextNotifyAndMarksItSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Fills storageNotifies first, since the boot receiver plans its jobs from what is stored.
        Robolectric.setupService(NotificationOnlineJobService.class).onStartJob(null);
        AppLauncher.waitFor(() -> AppPreferences.getInstance().getStringSet("storageNotifies").size() == 3);
        // The boot broadcast is delivered straight to the receiver; the pending job it plans is
        // looked up by the notify's id, 7001.
        new ServiceManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The soonest notify ("2h" after the last open) gets its own job.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(7001);
        assertNotNull(job);

        // Notifications show between 9 and 21 o'clock local time: run the job at noon.
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // An offset of 12 minus the current UTC hour makes local time noon: at 15:00 UTC the zone
        // is GMT-3, at 02:00 UTC it is GMT+10. %+d always prints the sign, giving names TimeZone
        // accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        // Built by hand with the pending job's id and extras, so the service gets what the
        // scheduler would have passed.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0,
                false, false, false, null, null, null);
        Robolectric.setupService(NotificationJobService.class).onStartJob(params);
        // 7001 leaving the stored set marks it as sent; polling on that avoids racing the job's
        // worker.
        AppLauncher.waitFor(() -> !storedNotifyIds().contains("7001"));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New ringtones in " + app.getString(R.string.app_name),
                shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The shown notify's job is gone from the scheduler, so it won't fire again.
        assertEquals(null, app.getSystemService(JobScheduler.class).getPendingJob(7001));
    }

    @Test
    public void aWeekdayCollectionRecordIsNotifiedThenRemovedOnceSent() {
        // Noon local time, on whatever weekday that is: the record names today's code.
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one indexes this list; it
        // is read after the zone change, so the weekday is the local one at noon.
        String today = "su,mo,tu,we,th,fr,sa".split(",")[java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1];
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.put("storageCollectionNotifies", "c2,#funny,Funny Sounds,Make them laugh," + today + ",all");
        // The record names today, so getNextNotify picks it; its object id is the search key
        // prefixed with keysearch:.
        Notify next = NotificationHelper.getNextNotify(RuntimeEnvironment.getApplication());
        assertEquals("keysearch:#funny", next == null ? null : next.getObjectId());

        android.os.PersistableBundle extras = new android.os.PersistableBundle();
        // The notify travels as its toString text under ntfJobInfo, with the ntfJob flag set, as
        // the service reads them.
        extras.putString("ntfJobInfo", next.toString());
        extras.putBoolean("ntfJob", true);
        JobParameters params = new JobParameters(null, null, 123456, extras, new Bundle(), null, 0,
                false, false, false, null, null, null);
        NotificationJobService service = Robolectric.setupService(NotificationJobService.class);
        service.onStartJob(params);
        AppLauncher.waitFor(() -> shadowOf(service).getIsJobFinished());
        // Once the job has finished, the record reads back as an empty string.
        assertEquals("", prefs.getString("storageCollectionNotifies"));
    }

    @Test
    public void theFetchedRemoteConfigIsApplied() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Set to 1 so that the 120 asserted later can only come from applying the fetched config.
        prefs.put("await_send", 1);
        // Applied only while the domain is the default one, as before full data.
        prefs.put("getfulldata", false);
        // Kept to detect the swap: applying the config puts a new object in commonInfo, and
        // waitFor polls until the reference differs.
        CommonInfo before = RingtoneUtils.commonInfo;
        // The splash screen fetches the remote config; ConfigFetchListener applies it.
        Robolectric.buildActivity(StartAcitivity.class).create();
        AppLauncher.waitFor(() -> RingtoneUtils.commonInfo != before);
        assertEquals(FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS,
                FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus());
        assertNotNull(arrived("GET /firebase/rest/remoteconfig?lang=en_US"));
        assertEquals(120, prefs.getInt("await_send", 0));
        assertEquals(host + "/full", RingtoneUtils.commonInfo.getServer());
    }

    @Test
    public void originStoragePollingPointsTheStorageAtTheAnswer() {
        // Before polling, storage is the country store path set at start-up.
        assertEquals(host + "/store/US/ringstorage/", ApiConfig.getInstance().getStorage());
        OriginStorageManager manager = OriginStorageManager.getInstance();
        // restart begins polling; shutdown in finally stops it even when the wait times out, so it
        // does not keep polling into later tests.
        manager.restart();
        try {
            AppLauncher.waitFor(() -> ApiConfig.getInstance().getStorage().equals(host + "/origin/us/ringstorage/"));
        } finally {
            manager.shutdown();
        }
        assertNotNull(arrived("GET /origin/rest/clientinfo?lang=en_US&installid="));
    }

    @Test
    public void aRequestThatFailsIsSentAgainToTheFallbackHost() {
        // The stub fails every request under /full/ until this is turned off in finally, so a
        // failed assertion cannot leave later tests with a failing server.
        server.fail("/full/", true);
        List<Ringtone> found;
        try {
            found = RingtoneRepository.getRingtonesByCategory("rain", 1);
        } finally {
            server.fail("/full/", false);
        }
        assertEquals(Arrays.asList("Rain On Leaves", "Thunder Storm"), names(found));
        assertNotNull(arrived("GET /full/rest/ringtones?key=rain&"));
        // The retry goes to /backup with the same query and error=true appended; the assert
        // message prints the request when its ending differs.
        String retried = arrived("GET /backup/rest/ringtones?key=rain&");
        assertTrue(retried, retried.endsWith("&error=true"));
    }

    @Test
    public void measuringAFileOnAStalledServerGivesUpAtItsReadTimeout() throws Exception {
        // measureFetchTime runs on its own thread with a 10-second cap, so a read timeout longer
        // than that, or none at all, ends in a TimeoutException instead of hanging the build.
        ExecutorService measure = Executors.newSingleThreadExecutor();
        // The server takes the connection and never answers.
        try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))) {
            String file = "http://127.0.0.2:" + stalled.getLocalPort() + "/ringstorage/tones/morning-bell.mp3";
            // -1 is what measureFetchTime returns when the fetch gives up.
            assertEquals(-1L, (long) measure.submit(() -> RingtoneRepository.measureFetchTime(file)).get(10, TimeUnit.SECONDS));
        } finally {
            // shutdownNow interrupts the worker if it is still blocked.
            measure.shutdownNow();
        }
    }

    @Test
    public void aGivenEndpointSettingWinsAndItsHostMovesEveryEndpoint() {
        try {
            // A setting with only a host rewrites every endpoint built from it: the default
            // domain, the backup rest path and the fallback storage all move to the new host.
            RingtoneUtils.configureEndpoints(new ByteArrayInputStream("host=http://ringtones.example:8080".getBytes()));
            assertEquals("http://ringtones.example:8080/min", ApiConfig.DEFAULT_DOMAIN);
            assertEquals("http://ringtones.example:8080/backup/rest/", ApiConfig.deviceModel);
            assertEquals("http://ringtones.example:8080/store1/ringstorage/", ApiConfig.fallbackStorage);
        } finally {
            // Passing null brings back the endpoints from the test resource, as the default domain
            // returning to host + /min shows; finally does this even when an assertion fails.
            RingtoneUtils.configureEndpoints(null);
        }
        assertEquals(host + "/min", ApiConfig.DEFAULT_DOMAIN);
    }

    private List<String> storedNotifyIds() {
        // Each stored entry is a Notify as JSON; the ids are sorted because a string set keeps no
        // order.
        return AppPreferences.getInstance().getStringSet("storageNotifies").stream()
                .map(s -> new Gson().fromJson(s, Notify.class).getId()).sorted().collect(Collectors.toList());
    }

    private static List<String> names(List<Ringtone> ringtones) {
        return ringtones.stream().map(Ringtone::name).collect(Collectors.toList());
    }

    /**
     * The last request the server received that holds text, or null.
     */
    private String arrived(String text) {
        // Walks the log from the end, so a request sent more than once gives its most recent copy.
        List<String> requests = server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).contains(text)) {
                return requests.get(i);
            }
        }
        return null;
    }

}
