/*
 * Holds process-wide state (config values, cached ringtone lists, the daily counter and the
 * installation id) and the helpers the screens share: logging, stream reading, favourites and
 * download lists kept in AppPreferences, saving ringtone files to disk, the notification channel
 * and endpoint settings. The cached lists are filled on first read and handed out as copies, so
 * callers can change them freely. resetSession and clearAllCaches drop them, so the next read goes
 * back to the preferences.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Patterns;

import com.bluesky.veryfunny.ringtone.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.model.Collection;
import com.veldavia.veryfunny.ringtone.model.CommonInfo;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * The app's shared helpers.
 */
public class RingtoneUtils {
    private static final String TAG = "RingtoneUtils";
    /**
     * The package the app is built as (R's package). isSameApp compares the running package with
     * it; nothing changes it.
     */
    private static final String BUILD_PACKAGE = R.class.getName().substring(0, R.class.getName().lastIndexOf('.'));
    /**
     * The channel NotificationJobService posts to.
     */
    static final String NOTIFY_CHANNEL_ID = "d6" + "veryfunny_notify_channel";

    /**
     * The list a tab shows, in tab order.
     */
    public enum ListKind {
        LISTRINGTONE, FAVORITE, DOWNLOAD
    }

    // Search keys of the server's sorted categories, as the deep links /top-news and /top-downloads name them.
    public static final String sortNew = "topnew";
    public static final String sortTopDown = "topdown";
    public static final String sortDownWorldwide = "downworldwide";

    /**
     * Day stamp of the daily set counter ("TODAY").
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    public static String appId = "";
    public static String appIdAlt = "";
    public static CommonInfo commonInfo;
    public static int latestVersionCode = 0;
    public static boolean updateRequired = false;
    /**
     * Device clock minus server clock in ms, 1 when within range, 0 until measured.
     */
    public static long lastTimestamp = 0;
    /**
     * In logMessage, switches the output from Log.d to Log.i.
     */
    public static boolean debugMode = false;
    /**
     * Set by configureEndpoints from the serverHost key.
     */
    public static String serverHost = "";

    /**
     * In-memory copies of the stored lists; null means "read the preferences again".
     */
    public static List<Ringtone> cachedRingtones;
    public static List<Ringtone> defaultOnlineRingtones;

    /**
     * -1 means not yet read; getRingtoneCounter loads the stored value on first use.
     */
    private static int ringtoneCounter = -1;
    /**
     * Null until fetchInstallationId first runs.
     */
    private static String installationId;

    public static void logError(Throwable e, String... parts) {
        // The parts are joined with single spaces to form the message, and the throwable's stack
        // trace is logged with it.
        Log.e(TAG, join(parts), e);
    }

    public static void logMessage(String... parts) {
        if (debugMode) {
            Log.i(TAG, join(parts));
        } else {
            Log.d(TAG, join(parts));
        }
    }

    /**
     * A separator is added only after text already in the builder, so ("", "a") gives "a" but
     * ("a", "", "b") gives "a  b" with two spaces; a null part appends "null".
     */
    private static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(part);
        }
        return builder.toString();
    }

    public static boolean isBlank(String text) {
        // Whitespace-only text counts as blank, e.g. "  ".
        return text == null || text.trim().isEmpty();
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; the stream is closed even when
     * reading fails, so the caller must not use it afterwards.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        // Closing the reader also closes the given stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks; read returns -1 only at end of stream, and a short read writes
        // just the bytes it got.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static boolean isValidEmail(String email) {
        // Blank input is rejected before matching, and the trimmed text is matched, so surrounding
        // spaces are accepted.
        return !isBlank(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    private static AppPreferences prefs(Context context) {
        AppPreferences prefs = AppPreferences.getInstance();
        // When getInstance returns null, the preferences are created from the application context
        // instead.
        return prefs != null ? prefs : AppPreferences.create(context.getApplicationContext());
    }

    /**
     * Parses stored ringtone JSON strings, drops repeats and orders them by index.
     */
    private static List<Ringtone> parseRingtones(Set<String> items) {
        List<Ringtone> ringtones = new ArrayList<>();
        Gson gson = new Gson();
        for (String item : items) {
            try {
                Ringtone ringtone = gson.fromJson(item, Ringtone.getType());
                // contains uses Ringtone.equals, so of two equal entries only the first is kept; a
                // null result is skipped, and a string Gson cannot parse is logged and skipped.
                if (ringtone != null && !ringtones.contains(ringtone)) ringtones.add(ringtone);
            } catch (Exception e) {
                logError(e, "parseRingtones");
            }
        }
        Collections.sort(ringtones, new Comparator<Ringtone>() {
            @Override
            public int compare(Ringtone r1, Ringtone r2) {
                // Sorts by ascending index; Collections.sort is stable, so equal indexes keep the
                // set's iteration order.
                return r1.getIndex().compareTo(r2.getIndex());
            }
        });
        return ringtones;
    }

    // Favourites: a JSON list in preferences, in the order they were added.
    public static List<Ringtone> getFavorites(Context context) {
        String json = prefs(context).getString("FAVORITE_CACHE_DATA", "");
        // Blank text or a JSON null gives a new empty list, so toggleFavorite can always add to
        // the result.
        List<Ringtone> favorites = isBlank(json) ? null : new Gson().<List<Ringtone>>fromJson(json, Ringtone.getListType());
        return favorites == null ? new ArrayList<Ringtone>() : favorites;
    }

    public static boolean isFavorite(Context context, Ringtone ringtone) {
        // Membership is tested with Ringtone.equals against the stored entries, not with the
        // favourite flag of the given object.
        return getFavorites(context).contains(ringtone);
    }

    /**
     * Adds the ringtone to the favourites or removes it; returns true when it is now a favourite.
     */
    public static boolean toggleFavorite(Context context, Ringtone ringtone) {
        List<Ringtone> favorites = getFavorites(context);
        // remove returns true when the ringtone was listed, so a listed one is dropped and an
        // unlisted one is added at the end; e.g. toggling a favourite off and on again moves it to
        // the end.
        boolean favorite = !favorites.remove(ringtone);
        if (favorite) {
            favorites.add(ringtone.clone().favorite(true));
        }
        // The caller's object is marked as well, so its state matches the stored list.
        ringtone.favorite(favorite);
        // The whole list is written back as JSON on every toggle.
        prefs(context).put("FAVORITE_CACHE_DATA", new Gson().toJson(favorites, Ringtone.getListType()));
        return favorite;
    }

    /**
     * The downloaded ringtones (RINGTONE_CACHE_DATA), in download order.
     */
    public static List<Ringtone> getCachedRingtones() {
        // Read once from the preferences' string set, then served from memory until resetSession
        // clears it.
        if (cachedRingtones == null) {
            cachedRingtones = parseRingtones(AppPreferences.getInstance().getStringSet("RINGTONE_CACHE_DATA"));
        }
        // Returns a copy, so callers may sort or change it without touching the cache.
        return new ArrayList<>(cachedRingtones);
    }

    /**
     * Points each ringtone that was downloaded at its local file, which marks it offline.
     */
    public static void attachLocalFiles(List<Ringtone> ringtones) {
        List<Ringtone> downloaded = getCachedRingtones();
        for (Ringtone ringtone : ringtones) {
            // Matches with Ringtone.equals; the local file is used only when the downloaded
            // entry's checkDownloadFile passes, otherwise the ringtone is left unchanged.
            int index = downloaded.indexOf(ringtone);
            if (index >= 0 && downloaded.get(index).checkDownloadFile()) {
                ringtone.setFile(downloaded.get(index).getFile());
            }
        }
    }

    /**
     * The server's default list (DEFAULT_ONLINE_CACHE_DATA) in its index order.
     */
    public static List<Ringtone> getDefaultOnlineRingtones() {
        // An empty list is read again, as start-up may store the list later.
        if (defaultOnlineRingtones == null || defaultOnlineRingtones.isEmpty()) {
            defaultOnlineRingtones = parseRingtones(AppPreferences.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA"));
        }
        return new ArrayList<>(defaultOnlineRingtones);
    }

    /**
     * The bundled lists of raw/data for the user's country: new ones, then the top ones not
     * already listed.
     */
    public static List<Ringtone> getInfoRingtones(Context context) {
        // The copy lets the list grow without changing the list DefaultDataManager returned.
        List<Ringtone> ringtones = new ArrayList<>(DefaultDataManager.getTopNewRingtones(context));
        for (Ringtone ringtone : DefaultDataManager.getTopDownRingtones(context)) {
            if (!ringtones.contains(ringtone)) ringtones.add(ringtone);
        }
        return ringtones;
    }

    /**
     * The collections MainApplication.saveCollectionCache stored.
     */
    public static List<Collection> getCachedCollections() {
        String json = AppPreferences.getInstance().getString("collection_cache_data");
        try {
            // Blank text, a JSON null or a parse failure all give a new empty list; only the
            // failure is logged.
            List<Collection> collections = isBlank(json) ? null : new Gson().<List<Collection>>fromJson(json, Collection.getListType());
            if (collections != null) return collections;
        } catch (Exception e) {
            logError(e, "getCachedCollections");
        }
        return new ArrayList<>();
    }

    /**
     * The ringtone's file in the type's folder: reused when already there, else copied from the
     * ringtone's local file when it has one (no request, so it works offline) or downloaded. Null
     * when that fails.
     */
    public static File getRingtoneFile(Context context, Ringtone ringtone, MediaType type) {
        // Keeps letters, digits, spaces, underscores and hyphens and drops everything else, path
        // separators included, e.g. "Dog's bark!" gives "Dogs bark".
        String name = ringtone.name() == null ? "" : ringtone.name().replaceAll("[^\\p{L}\\p{N} _-]", "").trim();
        // The id keeps equal names apart, e.g. "Funny Dog_12.mp3".
        File file = new File(getExternalFilesDir(context, type.getFolderName(), context.getPackageName()),
                name + "_" + (ringtone.id() != null ? ringtone.id() : String.valueOf(ringtone.getHash())) + ".mp3");
        // A non-empty file is taken as complete; length is 0 when the file does not exist, and
        // this method puts a file under this name only by renaming a finished .part file.
        if (file.length() > 0) {
            return file;
        }
        boolean local = ringtone.checkDownloadFile();
        // For an online ringtone, the source is the label that the ApiConfig request chain builds
        // from the ringtone's URL.
        String source = local ? ringtone.getFile() : ApiConfig.getInstance().newListRequest().newTagRequest(ringtone.getUrl()).getLabel();
        // Data goes to a .part file first, so a copy that breaks off never leaves a partial file
        // under the final name.
        File part = new File(file.getPath() + ".part");
        try (InputStream input = local ? new FileInputStream(source) : RemoteLoader.openStream(source)) {
            // openStream may return null; try-with-resources skips closing a null resource, and no
            // .part file exists yet at this point.
            if (input == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(part)) {
                copy(input, out);
            }
        } catch (Exception e) {
            logError(e, "Download mp3 error: " + source);
            // Any failure, including a missing local file, deletes the partial file and returns
            // null.
            part.delete();
            return null;
        }
        // An empty copy or a failed rename both return null.
        return part.length() > 0 && part.renameTo(file) ? file : null;
    }

    // The daily set counter: kept in memory, stored by sync, zeroed by MainActivity on a new day.
    public static int getRingtoneCounter() {
        // The first call loads the stored value and later calls use memory, so changes reach the
        // preferences only through syncRingtoneCounter.
        if (ringtoneCounter < 0) {
            ringtoneCounter = AppPreferences.getInstance().getInt("ringtone_counter", 0);
        }
        return ringtoneCounter;
    }

    public static void incrementRingtoneCounter() {
        // Only the in-memory count goes up; nothing is written until syncRingtoneCounter runs.
        ringtoneCounter = getRingtoneCounter() + 1;
    }

    public static void syncRingtoneCounter() {
        AppPreferences.getInstance().put("ringtone_counter", getRingtoneCounter());
    }

    public static void resetRingtoneCounter() {
        // Unlike an increment, the reset is written to the preferences at once.
        ringtoneCounter = 0;
        syncRingtoneCounter();
    }

    /**
     * Drops the in-memory downloaded list, so screens shown next read the downloads again.
     */
    public static void resetSession() {
        cachedRingtones = null;
    }

    public static void clearAllCaches() {
        resetSession();
        // Also makes the next read parse the server's default list again.
        defaultOnlineRingtones = null;
    }

    /**
     * Fills the keyword, downloaded and default caches off the calling thread.
     */
    public static void startBackgroundLoad() {
        // Each call starts a new thread; the getters' results are discarded, as they are called
        // only to fill the static caches.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RingtoneRepository.getKeywords();
                    getCachedRingtones();
                    getDefaultOnlineRingtones();
                } catch (Exception e) {
                    logError(e, "startBackgroundLoad");
                }
            }
        }).start();
    }

    public static Typeface getRegularTypeface(Context context) {
        // The context is not used; both methods return the platform's default typefaces.
        return Typeface.DEFAULT;
    }

    public static Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * A random id made on first use and kept in preferences.
     */
    public static synchronized String fetchInstallationId(Context context) {
        // Synchronized, so two first calls cannot create two different ids; an empty stored value
        // counts as no id.
        if (installationId == null) {
            AppPreferences prefs = prefs(context);
            installationId = prefs.getString("installation_id", "");
            if (installationId.isEmpty()) {
                // Removing the dashes leaves 32 hex characters.
                installationId = UUID.randomUUID().toString().replace("-", "");
                prefs.put("installation_id", installationId);
            }
        }
        return installationId;
    }

    /**
     * The remote-config key for this app version, e.g. "configs" gives "configs_307".
     */
    public static String getVersionedKey(Context context, String key) {
        // Dots are removed from the version name and the rest is appended directly, e.g. "configs"
        // with version "3.0.7" gives "configs307"; the context is not used.
        return key + MainApplication.versionName.replace(".", "");
    }

    /**
     * Fetches the remote config; ConfigFetchListener applies it when the fetch succeeds.
     */
    public static void fetchRemoteConfig(Activity activity) {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // An exception while starting the fetch is logged here; the fetch's outcome goes only
            // to the listener.
            remoteConfig.fetch().addOnCompleteListener(new ConfigFetchListener(remoteConfig, activity));
        } catch (Exception e) {
            logError(e, "fetchRemoteConfig");
        }
    }

    public static void createNotificationChannel(Context context) {
        // Channels exist from API 26 (O), and nothing is done below it; creating a channel again
        // with the same id keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFY_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares full class names; from API 26, getRunningServices lists only the caller's own
        // services, which covers this app's services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the running app is the package this app is built as.
     */
    public static boolean isSameApp(Context context) {
        // Returns false for a null context, and also when the app runs under an application id
        // that differs from R's package.
        return context != null && BUILD_PACKAGE.equals(context.getPackageName());
    }

    /**
     * The app's external files folder "name", made when missing; the shared storage's
     * Android/data/<packageName> folder when there is no external files folder.
     */
    public static File getExternalFilesDir(Context context, String name, String packageName) {
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/files/" + name);
        }
        // The path is split into parent and name so that ensureDirectory can create the whole
        // chain.
        return ensureDirectory(dir.getParentFile(), dir.getName());
    }

    public static File ensureDirectory(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.isDirectory()) {
            // The failure of mkdirs is not reported, so the folder is returned even when it was
            // not created and callers notice only when writing into it.
            dir.mkdirs();
        }
        return dir;
    }


    /**
     * Fills ApiConfig's hosts and formats and serverHost from the bundled endpoints.properties
     * (keys are the field names; "${host}" in a value stands for the "host" key). A non-null stream
     * in the same form is read after it, so its values win.
     */
    public static void configureEndpoints(InputStream in) {
        Properties props = new Properties();
        try (InputStream bundled = RingtoneUtils.class.getClassLoader().getResourceAsStream("endpoints.properties")) {
            // A missing bundled file makes getResourceAsStream return null and load throw, which
            // goes to the catch before any value is set.
            props.load(bundled);
            if (in != null) {
                props.load(in);
                in.close();
            }
            String host = props.getProperty("host");
            for (String name : props.stringPropertyNames()) {
                // Every value has ${host} replaced, e.g. host "h1" turns "${host}/list" into
                // "h1/list"; a missing host key makes replace throw and stops the loop.
                String value = props.getProperty(name).replace("${host}", host);
                if (name.equals("serverHost")) {
                    serverHost = value;
                } else if (!name.equals("host")) {
                    // Any other key must name a public static field of ApiConfig, because getField
                    // finds public fields only; an unknown name throws, and the keys not yet
                    // reached stay unset.
                    ApiConfig.class.getField(name).set(null, value);
                }
            }
        } catch (Exception e) {
            logError(e, "configureEndpoints");
        }
    }
}
