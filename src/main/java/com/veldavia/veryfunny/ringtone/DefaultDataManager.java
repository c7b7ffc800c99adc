/*
 * Serves the app's bundled default data: a zipped raw resource is unpacked into a files folder
 * under the cache directory, and the plain-text data files there are read line by line into
 * ringtone lists, notify entries and statistic values for the user's country. Lookups take the
 * upper-cased country from preferences and try that country first. Notify lookups then try its
 * group from COUNTRY_GROUPS, and all lookups fall back to the shared "OT" entries.
 * ensureDataUnzipped or unzipDataFile must run before any getter, since every reader looks only in
 * the cache folder and yields an empty list when a file is missing.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.os.Build;

import com.bluesky.veryfunny.ringtone.R;
import com.veldavia.veryfunny.ringtone.model.Notify;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.Gson;

public class DefaultDataManager {
    private static String LOG_TAG = "DefaultDataManager";
    private static int BUFFER_SIZE = 2048;
    /**
     * Maps a group code to a comma-wrapped list of member countries; the static block fills it and
     * findCountryGroup searches its values.
     */
    private static Map<String, String> COUNTRY_GROUPS = new HashMap();

    /**
     * Returns the file's lines, or an empty list if the file can't be read; a null context falls
     * back to the application context, and errors are logged, not thrown.
     */
    private static List<String> readDataLines(Context context, String fileName) {
        List<String> lines = new ArrayList();
        try {
            if (context == null) {
                context = MainApplication.getInstance().getApplicationContext();
            }
            File defaultFolderPath = RingtoneUtils.ensureDirectory(context.getCacheDir(), "files");
            File dataFilePath = new File(defaultFolderPath, fileName);
            // API 26 and later read through java.nio Files; older versions read through the stream
            // helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lines = Files.readAllLines(dataFilePath.toPath(), Charset.defaultCharset());
            } else {
                lines = RingtoneUtils.readLines(new FileInputStream(dataFilePath));
            }
        } catch (Exception ex) {
            RingtoneUtils.logError(ex, LOG_TAG, "loadDefaultData Error: " + fileName);
        }
        return lines;
    }

    /**
     * Records are separated by ';' and fields within a record by '|'; a record is kept only with
     * exactly three fields, so "a|b|c;d|e" yields one ringtone built from a, b and c.
     */
    private static List<Ringtone> parseRingtones(String dataLine) {
        List<Ringtone> listRingtone = new ArrayList();
        for (String itemRow : dataLine.split(";")) {
            String[] itemValues = itemRow.replace("|", ";")
                    .split(";");
            if (itemValues.length == 3) {
                listRingtone.add(Ringtone.newRingtone(itemValues[0], itemValues[1], itemValues[2]));
            }
        }

        return listRingtone;
    }

    /**
     * A line belongs to a country when it contains the code wrapped in double quotes; each
     * matching line is parsed whole as JSON with a fresh Gson.
     */
    private static List<Notify> parseNotifies(String country, List<String> countryDataLines) {
        List<Notify> listNotify = new ArrayList();
        for (String dataLine : countryDataLines) {
            if (dataLine.contains("\"" + country + "\"")) {
                Gson gson = new Gson();
                listNotify.add(gson.fromJson(dataLine, Notify.getFlType()));
            }
        }

        return listNotify;
    }

    public static void ensureDataUnzipped(Context context) {
        File defaultFolderPath = RingtoneUtils.ensureDirectory(context.getCacheDir(), "files");
        // The presence of notification.d serves as the marker that the archive was already
        // extracted.
        if (!new File(defaultFolderPath, "notification.d").exists()) {
            unzipDataFile(context);
        }
    }

    public static Notify getDefaultNotify(Context context) {
        String country = AppPreferences.getInstance().getCountry().toUpperCase();
        String groupCountry = findCountryGroup(country);
        List<String> dataLines = readDataLines(context, "collection.d");
        List<Notify> listNotifies = parseNotifies(country, dataLines);
        // Falls back to the group code only when it differs from the country, then to the OT
        // entries; the result is the first match, or null when none is found.
        if (listNotifies.isEmpty() && !groupCountry.equals(country)) {
            listNotifies = parseNotifies(groupCountry, dataLines);
        }
        if (listNotifies.isEmpty()) {
            listNotifies = parseNotifies("OT", dataLines);
        }

        return !listNotifies.isEmpty() ? listNotifies.get(0) : null;
    }

    /**
     * Returns the key of the first group whose list holds the code, or the code itself when none
     * does; e.g. BR is found in ",BR,AO," and becomes TP. HashMap iteration order decides which
     * key wins if a code appears in two lists.
     */
    private static String findCountryGroup(String country) {
        for (Map.Entry<String, String> entry : COUNTRY_GROUPS.entrySet()) {
            if (entry.getValue().contains(country)) {
                country = entry.getKey();
                break;
            }
        }
        return country;
    }

    private static List<Ringtone> loadRingtoneList(Context context, String filename) {
        List<Ringtone> listRingtone = new ArrayList();
        String country = AppPreferences.getInstance().getCountry().toUpperCase();
        List<String> dataLines = readDataLines(context, filename);
        // An OT line sets a default that later lines may replace; the first line starting with the
        // country code wins and stops the scan, so an OT line after it is never read.
        for (String dataLine : dataLines) {
            if (dataLine.startsWith("OT:")) {
                listRingtone = parseRingtones(dataLine.replace("OT:", ""));
            }

            if (dataLine.startsWith(country)) {
                listRingtone = parseRingtones(dataLine.replace(country + ":", ""));
                break;
            }
        }

        return listRingtone;
    }

    public static List<String> loadStatistics(Context context) {
        String country = AppPreferences.getInstance().getCountry().toUpperCase();
        String defaultLine = "";
        List<String> dataLines = readDataLines(context, "statistic.d");
        // Uses the same line selection as loadRingtoneList; the chosen line, with its prefix
        // removed, is split on commas into a mutable list.
        for (String dataLine : dataLines) {
            if (dataLine.startsWith("OT:")) {
                defaultLine = dataLine.replace("OT:", "");
            }

            if (dataLine.startsWith(country)) {
                defaultLine = dataLine.replace(country + ":", "");
                break;
            }
        }

        return new ArrayList(Arrays.asList(defaultLine.split(",")));
    }

    public static List<Notify> getNotifies(Context context) {
        String country = AppPreferences.getInstance().getCountry().toUpperCase();
        String groupCountry = findCountryGroup(country);
        List<String> dataLines = readDataLines(context, "notification.d");
        List<Notify> listNotifies = parseNotifies(country, dataLines);
        if (listNotifies.isEmpty() && !groupCountry.equals(country)) {
            listNotifies = parseNotifies(groupCountry, dataLines);
        }
        // Unlike getDefaultNotify, this returns the whole list, which can be empty when there are
        // no OT lines either.
        return listNotifies.isEmpty() ? parseNotifies("OT", dataLines) : listNotifies;
    }

    public static List<Ringtone> getTopDownRingtones(Context context) {
        return loadRingtoneList(context, "topdown.d");
    }

    public static List<Ringtone> getTopNewRingtones(Context context) {
        return loadRingtoneList(context, "topnew.d");
    }

    public static void unzipDataFile(Context context) {
        InputStream fileStream = null;
        try {
            File defaultFolderPath = RingtoneUtils.ensureDirectory(context.getCacheDir(), "files");
            fileStream = context.getResources().openRawResource(R.raw.data);
            // The canonical form lets the prefix check below compare resolved paths, so entries
            // that climb out through .. segments are caught.
            String canonicalPath = defaultFolderPath.getCanonicalPath();
            ZipInputStream zipInputStream = new ZipInputStream(fileStream);
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                File newFile = new File(canonicalPath, fileName);
                String dirPath = newFile.getCanonicalPath();
                // Reject entries that would be written outside the target folder
                if (!dirPath.startsWith(canonicalPath)) {
                    throw new SecurityException("FileZip Invalid");
                }

                if (!newFile.exists()) {
                    newFile.createNewFile();
                }

                // Existing files are overwritten, so running the extraction again refreshes each
                // entry.
                FileOutputStream fOutputStream = new FileOutputStream(newFile);
                BufferedOutputStream bufferedOut = new BufferedOutputStream(fOutputStream);
                try {
                    byte[] bytesIn = new byte[BUFFER_SIZE];
                    int read = 0;
                    // Copies in BUFFER_SIZE chunks until read returns -1 at the entry's end.
                    while ((read = zipInputStream.read(bytesIn, 0, BUFFER_SIZE)) != -1) {
                        bufferedOut.write(bytesIn, 0, read);
                    }
                    zipInputStream.closeEntry();
                } finally {
                    bufferedOut.close();
                    fOutputStream.flush();
                    fOutputStream.close();
                }
            }
            zipInputStream.close();
        } catch (Exception ex) {
            // Any failure ends the extraction after logging; entries already written stay on disk,
            // and only the resource stream is closed here.
            RingtoneUtils.logError(ex, LOG_TAG, "unzipDataFile Error");
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception cex) {
                    RingtoneUtils.logError(cex, LOG_TAG, "unzipDataFile Error");
                }
            }
        }
    }

    static {
        // Each value starts and ends with a comma around its codes.
        COUNTRY_GROUPS.put("TW", ",CN,HK,");
        COUNTRY_GROUPS.put("TP", ",BR,AO,");
        COUNTRY_GROUPS.put("ES", ",AR,CO,CR,MX,PA,UY,EC,");
        COUNTRY_GROUPS.put("NL", ",BE,");
    }
}
