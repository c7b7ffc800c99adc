/*
 * Plans local notifications with JobScheduler from two stores in AppPreferences. One is
 * storageCollectionNotifies, a semicolon-separated list of comma-separated collection records
 * written by buildCollectionNotifications or addNotification; the other is storageNotifies, a set
 * of JSON notifies. scheduleDailyJob is the entry point: it books a daily job for just after
 * midnight, books the notify chosen by getNextNotify, then books a separate online job.
 * getNextNotify turns each stored when-code into minutes counted from the last app open and takes
 * the soonest, falling back to a once-a-week weekend notify. After delivery, processAfterSent
 * drops the sent entry and reschedules.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.model.Collection;
import com.veldavia.veryfunny.ringtone.model.Notify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class NotificationHelper {
    /**
     * Orders notifies by their time field read as a number of minutes, soonest first when
     * ascending; getNextNotify uses ascending to pick the earliest.
     */
    protected static class NotifyTimeComparator implements Comparator<Notify> {
        private boolean ascending = true;
        public NotifyTimeComparator(boolean ascending) {
            this.ascending = ascending;
        }
        @Override
        public int compare(Notify lhs, Notify rhs) {
            if (ascending)
                return Long.valueOf(lhs.getTime()).compareTo(Long.valueOf(rhs.getTime()));
            else
                return Long.valueOf(rhs.getTime()).compareTo(Long.valueOf(lhs.getTime()));
        }
    }

    /**
     * Returns offset plus 0 to 3, so 17 gives an hour from 17 to 20.
     */
    static private int addRandomOffset(int offset) {
        return new Random().nextInt(4) + offset;
    }

    /**
     * Whole minutes from now to timeEnd, truncated toward zero by long division; negative once
     * timeEnd has passed, e.g. 90 seconds ago gives -1.
     */
    static private long minutesUntil(long timeEnd) {
        return (timeEnd - System.currentTimeMillis()) / (60 * 1000);
    }

    /**
     * Turns a when-code into minutes to wait, counted from timeStart (the last app open); 0 means
     * do not schedule. Codes are a two-letter weekday, a number followed by m, h, d or w, or at
     * followed by an hour. A non-numeric number part throws NumberFormatException to the caller.
     */
    static private long computeDelayMinutes(long timeStart, String timeWhen) {
        // Weekday codes such as mo fire only on that weekday; on any other day the result is 0.
        if ("su,mo,tu,we,th,fr,sa".contains(timeWhen.toLowerCase())) {
            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK counts from 1 (Sunday), the list index from 0.
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            if (currentDay == Arrays.asList("su,mo,tu,we,th,fr,sa".split(",")).indexOf(timeWhen.toLowerCase()) + 1) {
                int current = calendar.get(Calendar.HOUR_OF_DAY);
                Calendar when = Calendar.getInstance();
                when.setTimeInMillis(timeStart);
                int timeHour = when.get(Calendar.HOUR_OF_DAY);
                // Same day: wait until the hour of timeStart plus 5 minutes, e.g. timeStart at 14h
                // and now 10h gives 4*60+5 = 245; only hours are compared, not minutes.
                if (timeHour >= current) {
                    return (timeHour - current) * 60 + 5;
                } else {
                    // The hour has passed: before 6h wait until 6h plus 5 minutes, from 6h to 21h
                    // fire in 5 minutes, from 22h on return 0.
                    if (current < 6) {
                        return (6 - current) * 60 + 5;
                    }
                    if (current < 22) return 5;
                }
            }
            return 0;
        }

        // Each unit becomes minutes: 30m gives 30, 2h 120, 1d 1440, 1w 10080. A code with none of
        // these letters stays 0 here.
        long timeWhenMinutes = 0;
        if (timeWhen.contains("m"))
            timeWhenMinutes = Long.valueOf(timeWhen.replace("m", ""));
        if (timeWhen.contains("h"))
            timeWhenMinutes = Long.valueOf(timeWhen.replace("h", "")) * 60;
        if (timeWhen.contains("d"))
            timeWhenMinutes = Long.valueOf(timeWhen.replace("d", "")) * 24 * 60;
        if (timeWhen.contains("w"))
            timeWhenMinutes = Long.valueOf(timeWhen.replace("w", "")) * 7 * 24 * 60;

        // at9 means the next 9h, today if that hour has not passed, otherwise tomorrow, keeping
        // the current minutes. Now 10:25 gives tomorrow 9:25, about 1380 minutes; within the hour
        // itself the result truncates to 0.
        if (timeWhen.contains("at")) {
            int hourNumber = Integer.valueOf(timeWhen.replace("at", ""));
            Calendar calendar = Calendar.getInstance();
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            if (currentHour > hourNumber) {
                calendar.add(Calendar.DATE, 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, hourNumber);
            return minutesUntil(calendar.getTimeInMillis());
        }

        // Relative codes count from the last open: opened 2 hours ago with 3h gives 60; a moment
        // already past gives 0.
        long gapMinutes = minutesUntil(timeStart + timeWhenMinutes * 60 * 1000);
        if (gapMinutes > 0)
            return gapMinutes;

        return 0;
    }

    /**
     * Collects every candidate still in the future and returns the one with the fewest minutes, as
     * a Notify whose time field holds that delay and whose timeOrigin holds the original code;
     * null when nothing qualifies.
     */
    public static Notify getNextNotify(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance();
        // Without a stored open time, delays count from now.
        long lastTimeOpen = appPreferences.getLong("LastOpenTime", System.currentTimeMillis());
        List<Notify> listNtf = new ArrayList<>();
        String storageCollection = appPreferences.getString("storageCollectionNotifies");

        if (!storageCollection.isEmpty()) {
            // With a default notify as template, the copy keeps its look, falls back to its name
            // for an empty title and puts the collection name in place of ABC in its description;
            // without one, the record's title serves as both name and description.
            Notify ntfSample = DefaultDataManager.getDefaultNotify(context);
            if (ntfSample != null) {
                for (String raw : storageCollection.split(";")) {
                    String[] arrTxt = raw.split(",");
                    // collectionId, #collectionHashTag, collectionName, ntfTitle, ntfWhenSelected, country
                    if (arrTxt.length < 6) continue;
                    // Only records marked all, or whose country field contains the current country
                    // in lower case, go on.
                    String country = arrTxt[5];
                    if (!country.equals("all") && !country.contains(appPreferences.getCountry().toLowerCase()))
                        continue;
                    String ntfWhenSelected = arrTxt[4];
                    long delay = computeDelayMinutes(lastTimeOpen, ntfWhenSelected);
                    if (delay > 0) {
                        String title = arrTxt[3];
                        if (TextUtils.isEmpty(title)) title = ntfSample.getName();
                        // Every collection notify gets id 123456, so they share one job id;
                        // objectId carries the hashtag field including its #.
                        Notify notify = new Notify(ntfSample)
                                .setId("123456")
                                .setTime(String.valueOf(delay))
                                .setTimeOrigin(ntfWhenSelected)
                                .setName(title)
                                .setCountries(appPreferences.getCountry().toUpperCase())
                                .setDescription(ntfSample.getDescription().replace("ABC", arrTxt[2]))
                                .setType("collection")
                                .setObjectId("keysearch:" + arrTxt[1]); // collectionHashTag
                        listNtf.add(notify);
                    }
                }
            } else {
                for (String raw : storageCollection.split(";")) {
                    String[] arrTxt = raw.split(",");
                    // collectionId, #collectionHashTag, collectionName, ntfTitle, ntfWhenSelected, country
                    if (arrTxt.length < 6) continue;
                    String country = arrTxt[5];
                    if (!country.equals("all") && !country.contains(appPreferences.getCountry().toLowerCase()))
                        continue;
                    String ntfWhenSelected = arrTxt[4];
                    long delay = computeDelayMinutes(lastTimeOpen, ntfWhenSelected);
                    if (delay > 0) {
                        Notify notify = new Notify()
                                .setId("123456")
                                .setTime(String.valueOf(delay))
                                .setTimeOrigin(ntfWhenSelected)
                                .setName(arrTxt[3])
                                .setCountries(appPreferences.getCountry().toUpperCase())
                                .setDescription(arrTxt[3])
                                .setType("collection")
                                .setObjectId("keysearch:" + arrTxt[1]); // collectionHashTag
                        listNtf.add(notify);
                    }
                }
            }
        }

        // Each JSON notify has a when-code in its time field; that is replaced by the computed
        // delay while timeOrigin keeps the code.
        Set<String> storageNotifies = appPreferences.getStringSet("storageNotifies");
        if (!storageNotifies.isEmpty()) {
            for (String s : storageNotifies) {
                Gson gson = new Gson();
                Notify ntf = gson.fromJson(s, Notify.getFlType());
                long gapMin = computeDelayMinutes(lastTimeOpen, ntf.getTime());
                if (gapMin > 0) {
                    listNtf.add(ntf.setTimeOrigin(ntf.getTime()).setTime(String.valueOf(gapMin)));
                }
            }
        }

        RingtoneUtils.logMessage("notifies " + listNtf);

        // Sorting is numeric on the delay, so 60 comes before 245.
        if (!listNtf.isEmpty()) {
            Collections.sort(listNtf, new NotifyTimeComparator(true));
            return listNtf.get(0);
        }

        // Fallback when no stored notify is due: only the first default notify of type weekend is
        // used, at most once per week, since weekendSentIds records each sent week.
        List<Notify> listDefault = DefaultDataManager.getNotifies(context);
        for (Notify ntf : listDefault) {
            if ("weekend".equals(ntf.getType())) {
                if (AppPreferences.getInstance().getString("weekendSentIds").contains(weekKey()))
                    break;
                ntf.setType("weekend");
                Calendar cal = Calendar.getInstance();
                // Friday of the current calendar week at a random hour from 17 to 20, keeping the
                // current minutes; if that has passed, Saturday from 6 to 9; if both have passed,
                // null.
                cal.set(Calendar.HOUR_OF_DAY, addRandomOffset(17));
                cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                ntf.setTimeOrigin("Week" + cal.get(Calendar.WEEK_OF_YEAR));
                if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
                    cal = Calendar.getInstance();
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    cal.set(Calendar.HOUR_OF_DAY, addRandomOffset(6));
                    if (cal.getTimeInMillis() <= System.currentTimeMillis())
                        return null;
                }
                // Friday at 18h seen on Friday at 10h gives 480, since the minutes match.
                ntf.setTime(String.valueOf(minutesUntil(cal.getTimeInMillis()))); // Override time
                return ntf;
            }
        }
        return null;
    }

    /**
     * Returns a new list that starts at startIndex and has the earlier items appended. [a,b,c,d]
     * with 2 gives [c,d,a,b]. An index out of range returns the same list instance.
     */
    private static List<Collection> rotateList(List<Collection> list, int startIndex) {
        if (startIndex <= 0 || list.isEmpty() || startIndex >= list.size()) return list;
        List<Collection> rotated = new ArrayList<>(list.subList(startIndex, list.size()));
        rotated.addAll(list.subList(0, startIndex));
        return rotated;
    }

    /**
     * Fills storageCollectionNotifies for the next scenario. scenario_notify is a semicolon list
     * of scenarios, each a comma list of when-codes, and currentIdScenarioNotify advances by one
     * per call, then stays on the last. Scenario 1d,3d pairs the first two collections with 1d and
     * 3d. The stored value is replaced on every call, with an empty string when no scenario or
     * collection applies.
     */
    public static void buildCollectionNotifications() {
        RingtoneUtils.logMessage("buildOfflineNotification .............");
        AppPreferences appPreferences = AppPreferences.getInstance();
        StringBuilder builder = new StringBuilder();
        String sentCollectionIds = appPreferences.getString("sentCollection");
        String lastCollectionHashTag = appPreferences.getString("lastCollection");

        // The stored index starts at -1, so the first call uses scenario 0. A stored index equal
        // to the count is set back to the last for the next call, while this call selects nothing.
        int currentIdScenario = appPreferences.getInt("currentIdScenarioNotify", -1);
        String[] arrScenarios = appPreferences.getString("scenario_notify").split(";");
        if (arrScenarios.length > currentIdScenario + 1) {
            currentIdScenario = currentIdScenario + 1;
            appPreferences.put("currentIdScenarioNotify", currentIdScenario);
        } else if (currentIdScenario == arrScenarios.length) {
            appPreferences.put("currentIdScenarioNotify", arrScenarios.length - 1);
        }
        String scenarioSelected = "";
        if (currentIdScenario >= 0 && currentIdScenario < arrScenarios.length) {
            scenarioSelected = arrScenarios[currentIdScenario];
        }

        if (!scenarioSelected.isEmpty()) {
            List<Collection> listCollections = new ArrayList<>();
            int pos = -1;
            Collection lastCollection = null;
            for (Collection collection : RingtoneUtils.getCachedCollections()) {
                // Skip collections that were already sent
                if (!sentCollectionIds.isEmpty() && sentCollectionIds.contains(collection.getHashtag()))
                    continue;
                // Remember the last collection; the list is rotated to start after it
                if (!lastCollectionHashTag.isEmpty() && collection.getHashtag().equals(lastCollectionHashTag)) {
                    pos = listCollections.size();
                    lastCollection = collection;
                    continue;
                }
                listCollections.add(collection);
            }
            // With A, B, L, C, D and L as the last sent, pos is 2 and the list becomes C, D, A, B;
            // L is then added at the end, so it is offered last.
            listCollections = rotateList(listCollections, pos);
            if (sentCollectionIds.isEmpty() || !sentCollectionIds.contains(lastCollectionHashTag)) {
                if (lastCollection != null)
                    listCollections.add(lastCollection);
            }

            if (!listCollections.isEmpty()) {
                String[] arrWhen = scenarioSelected.split(",");
                // When-codes beyond the number of collections are dropped; each record uses the
                // field order that getNextNotify reads, with country all.
                for (int i = 0; i < arrWhen.length; i++) {
                    if (i < listCollections.size()) {
                        Collection collection = listCollections.get(i);
                        // collectionId, #collectionHashTag, collectionName, ntfTitle, ntfWhenSelected, country
                        if (builder.length() > 0) {
                            builder.append(";");
                        }
                        builder.append(collection.getId());
                        builder.append(",");
                        builder.append("#");
                        builder.append(collection.getHashtag());
                        builder.append(",");
                        builder.append(collection.getName());
                        builder.append(",");
                        builder.append(collection.getNtfTitle());
                        builder.append(",");
                        builder.append(arrWhen[i]);
                        builder.append(",");
                        builder.append("all");
                    }
                }
            }
        }
        appPreferences.put("storageCollectionNotifies", builder.toString());
    }

    /**
     * jobId must parse as an int job id, and a failure is only logged. getSystemService(Class)
     * requires API 23.
     */
    private static void cancelJob(Context context, String jobId) {
        try {
            RingtoneUtils.logMessage("cancelJob jobId: " + jobId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                JobScheduler scheduler = context.getSystemService(JobScheduler.class);
                scheduler.cancel(Integer.valueOf(jobId));
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }

    /**
     * Called once a notification is delivered. It cancels job notifyId, removes the matching stored
     * entry (for a collection, the record whose hashtag objectId names, since all collection
     * notifies share id 123456) and reschedules. The weekend path only records the week and
     * returns, so it skips rescheduling.
     */
    public static void processAfterSent(Context context, String notifyId, String type, String objectId) {
        RingtoneUtils.logMessage("processAfterSent rm: " + notifyId + " type " + type);
        cancelJob(context, notifyId);
        try {
            AppPreferences appPreferences = AppPreferences.getInstance();
            if ("weekend".equalsIgnoreCase(type)) {
                String weekendSentIds = appPreferences.getString("weekendSentIds");
                // getNextNotify looks for the current week key in this list, so no second weekend
                // notify is built this week.
                appPreferences.put("weekendSentIds", weekendSentIds + "," + weekKey());
                AnalyticsTracker.getInstance().logEvent(type + "Received", 1);
                return;
            }
            if (!"collection".equalsIgnoreCase(type)) {
                Set<String> storageNotifies = appPreferences.getStringSet("storageNotifies");
                // Removes the first JSON entry that has notifyId as a quoted value; the break ends
                // iteration right after the removal, before the set's iterator is used again.
                for (String s : storageNotifies) {
                    if (s.contains("\"" + notifyId + "\"")) {
                        storageNotifies.remove(s);
                        break;
                    }
                }
                appPreferences.putStringSet("storageNotifies", storageNotifies);
            } else {
                String storageCollection = appPreferences.getString("storageCollectionNotifies");
                if (!storageCollection.isEmpty()) {
                    String[] arrTxt = storageCollection.split(";");
                    List<String> results = new ArrayList<>(Arrays.asList(arrTxt));
                    StringBuilder builder = new StringBuilder();
                    for (String str : results) {
                        // Keeps every record whose hashtag field is not the one of "keysearch:#tag".
                        if (!str.contains("," + objectId.replace("keysearch:", "") + ",")) {
                            if (builder.length() > 0) builder.append(";");
                            builder.append(str);
                        }
                    }
                    appPreferences.put("storageCollectionNotifies", builder.toString());
                }
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scheduleDailyJob(context);
        }
        AnalyticsTracker.getInstance().logEvent(type + "Received", 1);
    }

    /**
     * A collection notify carries a full record in its description; it replaces any stored record
     * containing the same hashtag, compared in lower case, and is appended last. Other notifies go
     * into the JSON set by their toString, so an identical string is stored once.
     */
    public static void addNotification(Notify notify) {
        RingtoneUtils.logMessage("addNotification ............. " + notify.getId() + " " + notify.getDescription());
        AppPreferences appPreferences = AppPreferences.getInstance();
        if ("collection".equalsIgnoreCase(notify.getType())) {
            String record = notify.getDescription();
            // A description without a comma is ignored, since field 1 is read as the hashtag.
            if (record.isEmpty() || record.indexOf(",") < 0) return;
            String[] arrExisting = appPreferences.getString("storageCollectionNotifies").split(";");
            String newHashTag = record.split(",")[1].toLowerCase();
            StringBuilder builder = new StringBuilder();
            for (String item : arrExisting) {
                if (item.isEmpty()) continue;
                if (!item.toLowerCase().contains(newHashTag)) {
                    if (builder.length() > 0) {
                        builder.append(";");
                    }
                    builder.append(item);
                }
            }
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(record);
            appPreferences.put("storageCollectionNotifies", builder.toString());
        } else {
            Set<String> storageNotifies = appPreferences.getStringSet("storageNotifies");
            storageNotifies.add(notify.toString());
            appPreferences.putStringSet("storageNotifies", storageNotifies);
        }
    }

    /**
     * getPendingJob exists from API 24; older versions scan all pending jobs for the id.
     */
    private static boolean isJobPending(JobScheduler jobScheduler, int jobId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (jobScheduler.getPendingJob(jobId) != null);
        } else {
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            for (JobInfo job : jobs) {
                if (job.getId() == jobId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A pending job with the same id is cancelled for weekend and collection notifies so a new one
     * can be booked; for other types the pending job stays and false is returned.
     */
    private static boolean canCreateJob(JobScheduler jobScheduler, Notify notify) {
        int jobId = Integer.valueOf(notify.getId());
        if (isJobPending(jobScheduler, jobId)) {
            if ("weekend".equals(notify.getType()) || "collection".equals(notify.getType()))
                jobScheduler.cancel(jobId);
            else
                return false;
        }
        return true;
    }

    /**
     * The year digits are followed directly by the week number, so week 7 appends "7". Late
     * December in week 1 counts as the next year's week 1.
     */
    private static String weekKey() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        if (calendar.get(Calendar.WEEK_OF_YEAR) == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) year++;
        return String.valueOf(year) + calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Books job 60001 for tomorrow at 00:06, keeping the current seconds, with 30 seconds of
     * slack; at 15:40 the latency is 8 h 26 min. A pending copy is cancelled first, and only a
     * fresh booking logs DailyJob. Then books the next notify and the online job; any exception,
     * such as one from parsing, is logged and skips the remaining steps.
     */
    public static void scheduleDailyJob(Context context) {
        try {
            ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(60001, serviceName);
            // Next day at 00:06
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            tomorrow.set(Calendar.MINUTE, 6);
            long tMs = tomorrow.getTimeInMillis() - System.currentTimeMillis();
            builder.setMinimumLatency(tMs);
            builder.setOverrideDeadline(tMs + 30 * 1000);

            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (isJobPending(jobScheduler, 60001)) {
                jobScheduler.cancel(60001);
                jobScheduler.schedule(builder.build());
            } else {
                jobScheduler.schedule(builder.build());
                AnalyticsTracker.getInstance().logEvent("DailyJob", 1);
            }
            scheduleNotificationJob(context);
            scheduleOnlineJob(context);
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }

    /**
     * Books nothing when no notify is due or when canCreateJob keeps an existing job.
     */
    private static void scheduleNotificationJob(Context context) {
        Notify notify = getNextNotify(context);
        if (notify == null) {
            RingtoneUtils.logMessage("notify is NULL");
            return;
        }

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if (!canCreateJob(jobScheduler, notify)) {
            RingtoneUtils.logMessage("isCreateJob is FALSE");
            return;
        }

        long delayMinutes = Long.valueOf(notify.getTime());
        // if the job would run at 22h or later, shift to the next day at 8:01
        Calendar dayJob = Calendar.getInstance();
        dayJob.add(Calendar.MINUTE, Integer.valueOf(notify.getTime()));
        // Hour 22 or later means > 21. Now 20:30 with a 120-minute delay lands at 22:30, so the
        // delay becomes minutes until tomorrow 8:01, about 691. Hours 0 to 7 are not moved.
        if (dayJob.get(Calendar.HOUR_OF_DAY) > (22 - 1)) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 1);
            delayMinutes = (calendar.getTimeInMillis() - System.currentTimeMillis()) / (60 * 1000);
        }
        RingtoneUtils.logMessage("Schedule Job for ntf " + notify.getId() + " delayMinute " + delayMinutes);

        ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
        // The job id is the notify id; the extras carry the notify as text under ntfJobInfo, and
        // the deadline is 5 minutes after the earliest start.
        JobInfo.Builder builder = new JobInfo.Builder(Integer.valueOf(notify.getId()), serviceName);
        builder.setMinimumLatency(delayMinutes * 60 * 1000); //time: when a job is available to run
        builder.setOverrideDeadline((delayMinutes + 5) * 60 * 1000); //time: job must run
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("ntfJobInfo", notify.toString());
        bundle.putBoolean("ntfJob", true);
        builder.setExtras(bundle);
        jobScheduler.schedule(builder.build());
        // Logs the type and the original when-code, e.g. collection_1d.
        AnalyticsTracker.getInstance().logEvent(notify.getType() + "_" + notify.getTimeOrigin(), 1);
    }

    /**
     * Books job 0 after await_send minutes (180 by default, so 3 hours), with one extra minute
     * before the deadline.
     */
    private static void scheduleOnlineJob(Context context) {
        try {
            AppPreferences appPreferences = AppPreferences.getInstance();
            int minSecond = 60 * (appPreferences != null ? appPreferences.getInt("await_send", 3 * 60) : 3 * 60);
            ComponentName serviceName = new ComponentName(context, NotificationOnlineJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
            builder.setMinimumLatency(minSecond * 1000L); //time: when a job is available to run
            builder.setOverrideDeadline((minSecond + 60) * 1000L); //time: job must run

            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }
}
