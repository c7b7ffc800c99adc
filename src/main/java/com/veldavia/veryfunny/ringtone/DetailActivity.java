/*
 * Shows one ringtone's detail screen, where the user can preview it, mark it as a favorite,
 * download it, or set it as the ringtone, alarm, notification sound or a contact's ringtone.
 * Setting starts with a confirm dialog, then checks write-settings or contact permission, then
 * calls prepareRingtone. An offline ringtone is saved to MediaStore on the calling thread, an
 * online one through SetRingtoneTask, and both paths end in applyRingtone. Dialog activities
 * report back through broadcasts caught by the three receivers. The static pendingType carries the
 * chosen type across those round trips until applyRingtoneType or onContactPicked clears it, and a
 * handler-driven timer updates the playback time labels.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bluesky.veryfunny.ringtone.R;
import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.adapter.ListRingtoneAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Handles taps on the fake call, alarm and SMS views; the type buttons and the play button have
 * their own listeners.
 */
public class DetailActivity extends AdActivity implements View.OnClickListener {

    /**
     * Platform Ringtone used for the "try it" preview of the URI just set, kept apart from the
     * shared ringtonePlayer that plays the item shown here.
     */
    private Ringtone player;
    private ImageView favoriteIcon;
    ImageView playingStatusIcon;
    ProgressBar timeProgress;
    private TextView setOnlineText;
    private TextView currentTimeText;
    private TextView maxTimeText;
    private SetRingtoneTask ringtoneTask;
    /**
     * Set by showAdIfNeeded when the ringtone counter has passed adCount at the time the screen
     * opens.
     */
    boolean adShown;
    private boolean questionShown;
    private Animation playAnimation;
    /**
     * Runs timerTask every 100 ms; finish and onDestroy remove its callbacks before setting it to
     * null.
     */
    Handler handler;
    private View fakeCallContainer;
    private View fakeCallView;
    private View fakeAlarmContainer;
    private View fakeSmsContainer;
    RingtonePlayer ringtonePlayer;

    /**
     * Holds the activity weakly, so a pending post such as timerTask does not keep a finished
     * activity reachable. Messages reach the base Handler only while the activity is still
     * referenced.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<DetailActivity> activityRef;

        public ActivityHandler(DetailActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DetailActivity activity = this.activityRef.get();
            if (activity != null && activity.getApplicationContext() != null) super.handleMessage(msg);
        }
    }

    /**
     * Saves an online ringtone locally and in MediaStore off the UI thread, then applies it on the
     * UI thread. Only a weak reference to the activity is kept, so a task that outlives the screen
     * skips both steps.
     */
    private static class SetRingtoneTask extends AsyncTask<SetRingtoneParams, Integer, com.veldavia.veryfunny.ringtone.model.Ringtone> {
        private WeakReference<DetailActivity> activityRef;
        /**
         * Copied from the params in doInBackground so that onPostExecute knows which setting to
         * apply.
         */
        private MediaType type;

        public SetRingtoneTask(DetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected com.veldavia.veryfunny.ringtone.model.Ringtone doInBackground(SetRingtoneParams... param) {
            DetailActivity activity = this.activityRef.get();
            if (activity == null) return null;
            try {
                SetRingtoneParams params = param[0];
                type = params.type;
                com.veldavia.veryfunny.ringtone.model.Ringtone ringtone = params.ringtone;
                // ringtoneUri is written on the worker thread and read back in onPostExecute on
                // the UI thread. saveRingtoneToMedia also marks the model offline once a local
                // file exists, and the DOWNLOAD check in onPostExecute relies on that.
                activity.ringtoneUri = activity.saveRingtoneToMedia(ringtone, params.type);
                return ringtone;
            } catch (Exception exc) {
                RingtoneUtils.logError(exc);
                // downloadOk is static and shared by all tasks. prepareRingtone sets it back to
                // true before each run. The ringtone is still returned, so the failure is shown.
                downloadOk = false;
                return param[0].ringtone;
            }
        }

        @Override
        protected void onPostExecute(com.veldavia.veryfunny.ringtone.model.Ringtone ringtone) {
            DetailActivity activity = this.activityRef.get();
            // A null result (activity gone) skips every follow-up step below.
            if (activity != null && ringtone != null) {
                activity.hideProgress();
                try {
                    // A saved download is offline; one still online got no file.
                    if (type == MediaType.DOWNLOAD && downloadOk && !ringtone.isOnline()) {
                        AppPreferences prefs = AppPreferences.getInstance();
                        // The cache is a set of serialized ringtones. A new entry's index is the
                        // set size plus one, so with 3 entries cached the new one gets index 4.
                        Set<String> itemData = prefs.getStringSet("RINGTONE_CACHE_DATA", new HashSet());
                        itemData.add(ringtone.clone().isOnline(false).setIndex(itemData.size() + 1).toString());
                        prefs.putStringSet("RINGTONE_CACHE_DATA", itemData);
                        // Resets the list held in RingtoneUtils because the stored set has just
                        // changed.
                        RingtoneUtils.cachedRingtones = null;
                        ringtone.isOnline(false);
                        // Tells every registered list adapter listener that this item is now
                        // downloaded.
                        for (EventCallback callback : ListRingtoneAdapter.getUpdateEventListeners()) {
                            callback.onEvent(new Event<>("UpdateDownload", ringtone));
                        }
                    }
                    // applyRingtone also shows a failed save's error. && binds tighter than ||. For
                    // DOWNLOAD the saved URI is always null, so the second clause lets an offline
                    // download still count as a hit.
                    activity.applyRingtone(activity.ringtoneUri, type, ringtone);
                    if (activity.ringtoneUri != null || type == MediaType.DOWNLOAD && !ringtone.isOnline()) {
                        activity.recordRingtoneHit(ringtone.id());
                    }
                } catch (Exception exc) {
                    RingtoneUtils.logError(exc, "DetailActivity", "Process set ringtone error: ");
                }
            }
        }
    }

    /**
     * Sends one hit request for a ringtone id off the UI thread, and skips it once the activity is
     * gone.
     */
    private static class AddRingtoneHitTask extends AsyncTask<String, Void, Void> {
        private WeakReference<DetailActivity> activityRef;

        public AddRingtoneHitTask(DetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            DetailActivity activity = this.activityRef.get();
            if (activity != null && activity.getApplicationContext() != null) {
                RingtoneRepository.fetchSource(ApiConfig.getInstance().newListRequest().newIdRequest(params[0]), false);
            }
            return null;
        }
    }

    /**
     * Handles "CloseDetailActivity" broadcasts by the SendFrom extra. From MainApplication it
     * finishes the screen, but only while an ad is showing. An approved general dialog re-checks
     * basic permissions, and an approved contact dialog re-requests contact permission if a
     * contact ringtone is pending. An approved success dialog starts the preview, while a feedback
     * dialog or a declined success dialog shows an ad. Declined general or contact dialogs fall
     * through to the rejection toast, and other senders are ignored.
     */
    private class DialogResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            if (sendFrom != null && sendFrom.equalsIgnoreCase("MainApplication")) {
                if (adShowing) {
                    finish();
                }
                return;
            }
            if (sendFrom != null && sendFrom.equalsIgnoreCase("Dialog")) {
                if (intent.getBooleanExtra("isApproved", false)) {
                    ensureBasicPermissions();
                    return;
                }
            } else if (DialogContactPermissionConfirm.class.getSimpleName().equalsIgnoreCase(sendFrom)) {
                if (intent.getBooleanExtra("isApproved", false) && pendingType == MediaType.CONTACT_RINGTONE) {
                    ensurePermissions(contactRequestCode);
                    return;
                }
            } else {
                if (DialogSettingRingtoneSuccess.class.getSimpleName().equals(sendFrom)) {
                    if (intent.getBooleanExtra("isApproved", false)) {
                        AnalyticsTracker.getInstance().logEvent("TryNewRingtone", 1);
                        showSettingSuccessViews();
                        // Passing true starts the preview unless it is already playing, in which
                        // case togglePlayback stops it.
                        togglePlayback(true);
                        return;
                    }
                } else if (!DialogSettingRingtoneFeedback.class.getSimpleName().equals(sendFrom)) {
                    return;
                }
                showAd();
                return;
            }
            showMessage(R.string.permission_reject, Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles the answer from DialogRingtoneQuestion. An approved and correct answer goes on with
     * the pending type, and an approved wrong answer shows a toast. A dismissed question clears
     * awaitingPermission, so onResume no longer continues the set flow.
     */
    private class QuestionAnswerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            Boolean isApproved = intent.getBooleanExtra("isApproved", false);
            if (DialogRingtoneQuestion.class.getSimpleName().equals(sendFrom)) {
                Boolean isCorrect = intent.getBooleanExtra("isCorrect", false);
                if (isApproved) {
                    if (isCorrect && pendingType != null) {
                        onTypeSelected(pendingType);
                    } else {
                        showMessageRes(R.string.answer_incorrect);
                    }
                    return;
                }
                awaitingPermission = false;
            }
        }
    }

    private class SetRingtoneParams {
        public com.veldavia.veryfunny.ringtone.model.Ringtone ringtone;
        private MediaType type;

        private SetRingtoneParams(com.veldavia.veryfunny.ringtone.model.Ringtone ringtone, MediaType type) {
            this.ringtone = ringtone;
            this.type = type;
        }
    }

    boolean adShowing = false;
    private boolean awaitingPermission = false;
    private boolean contactPicking = false;
    /**
     * Static, so it survives while dialogs, permission screens and the contact picker are in
     * front. applyRingtoneType and onContactPicked set it back to null once a set starts.
     */
    static MediaType pendingType;
    private Uri ringtoneUri = null;
    /**
     * Threshold for the ringtone counter above which adShown is set; it is 10 unless the
     * "ad_count" preference holds another value.
     */
    private int adCount = 10;
    private static final int PERMISSION_RESULT = 102;
    private static final int WRITE_SETTINGS_RESULT = 111;
    private static final int PICK_CONTACT_RESULT = 103;
    int duration = 0;
    /**
     * Ids already reported through AddRingtoneHitTask. The list is static and copy-on-write, so
     * within one process each ringtone is counted once, even across several detail screens.
     */
    private static CopyOnWriteArrayList<Integer> requestedIds = new CopyOnWriteArrayList<>();
    /**
     * Maps each action view id to the MediaType it sets; bindTypeViews walks it to tag and wire
     * those views.
     */
    private static final SparseArray<MediaType> typeViews = new ViewActionTypeMap();
    private View.OnClickListener playClickListener = new DetailItemClickListener(this);
    private View.OnClickListener typeClickListener = new SetRingtoneClickListener(this);
    private RingtonePlayer.PlayerListener playbackCallback = new PlaybackListener(this);
    private static boolean downloadOk = true;
    /**
     * The last type set successfully. It picks which fake screen showSettingSuccessViews shows and
     * the title sent to the feedback dialog.
     */
    private static MediaType currentType = MediaType.RINGTONE;
    /**
     * The contact chosen in the picker. openContactPicker clears it, and applyRingtone reads it
     * for CONTACT_RINGTONE.
     */
    private static Uri contactUri = null;
    UpdateTimerTask timerTask;
    /**
     * The ringtone shown here, parsed in setupContent from the "ring_data" JSON extra.
     */
    com.veldavia.veryfunny.ringtone.model.Ringtone ringtoneData;

    /**
     * Reposts itself every 100 ms through handler. Each run updates the elapsed-time label, sets
     * the total-time label once the duration is known, and stops the player when the shown
     * position reaches the duration.
     */
    class UpdateTimerTask implements Runnable {
        private boolean started;

        private UpdateTimerTask() {
            this.started = false;
        }

        @Override
        public void run() {
            // Zero means the duration is not known yet, so it is read again on each tick until the
            // player reports a positive value.
            if (duration == 0) {
                duration = ringtonePlayer.getDuration();
            }
            if (!this.started && duration > 0) {
                maxTimeText.setText(formatDuration(duration));
                this.started = true;
            }
            int position = ringtonePlayer.getPosition();
            if (position > 0) {
                // One second is added to the position, so for a 3,000 ms tone, position 1,500
                // shows "0:2", and position 2,000 becomes 3,000, which reaches the duration and
                // stops playback.
                position += 1000;
                currentTimeText.setText(formatDuration(position));
                if (position >= ringtonePlayer.getDuration()) {
                    ringtonePlayer.stop();
                    currentTimeText.setText(R.string.empty_time);
                    stopPlayAnimation();
                }
            }
            // Reposts whatever the playback state is; only finish or onDestroy end the loop.
            handler.postDelayed(this, 100);
        }
    }

    /**
     * Returns 0 for a null or non-numeric id, and recordRingtoneHit skips that value.
     */
    private static Integer parseId(String id) {
        try {
            return Integer.valueOf(id);
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_detail);
        ringtonePlayer = RingtonePlayer.getInstance();
        ringtonePlayer.setRingtoneId(-1);
        favoriteIcon = findViewById(R.id.icon_favorite);
        playingStatusIcon = findViewById(R.id.icon_playing_status);
        timeProgress = findViewById(R.id.progressBarTimeRing);
        setOnlineText = findViewById(R.id.text_set_online);
        currentTimeText = findViewById(R.id.current_time);
        maxTimeText = findViewById(R.id.max_time);
        bindTypeViews(findViewById(R.id.layout_detail_action));
        findViewById(R.id.btn_back).setOnClickListener(new BackButtonListener(this));
        findViewById(R.id.layout_icon_playing_status).setOnClickListener(playClickListener);
        String itemData = getIntent().getStringExtra("ring_data");
        ringtoneData = new Gson().fromJson(itemData, com.veldavia.veryfunny.ringtone.model.Ringtone.getType());
        ((TextView) findViewById(R.id.name_ringtone)).setText(ringtoneData.name());
        // An existing local file means the ringtone is already downloaded, so it is treated as
        // offline and the download controls are hidden.
        if (!(ringtoneData.getFile() == null || ringtoneData.getFile().isEmpty() || !new File(ringtoneData.getFile()).exists())) {
            ringtoneData.isOnline(false);
            findViewById(R.id.text_download).setVisibility(View.GONE);
            findViewById(R.id.icon_download).setVisibility(View.GONE);
        }
        favoriteIcon.setImageResource(RingtoneUtils.isFavorite(getApplicationContext(), ringtoneData) ? R.drawable.icon_favorited : R.drawable.icon_favorite);
        adShowing = false;
        animateFakeCall(findViewById(R.id.icon_accept_call));
        animateFakeAlarm(findViewById(R.id.icon_fake_alarm));
        fakeCallContainer = findViewById(R.id.container_fake_call);
        fakeCallView = findViewById(R.id.fake_call);
        fakeCallView.setOnClickListener(this);
        fakeAlarmContainer = findViewById(R.id.container_fake_alarm);
        fakeAlarmContainer.setOnClickListener(this);
        fakeSmsContainer = findViewById(R.id.container_fake_sms);
        fakeSmsContainer.setOnClickListener(this);
        findViewById(R.id.icon_decline_call).setOnClickListener(this);
        findViewById(R.id.icon_accept_call).setOnClickListener(this);
        // A stored "ad_count" preference replaces the default threshold before showAdIfNeeded
        // compares against it.
        adCount = AppPreferences.getInstance().getInt("ad_count", adCount);
        showAdIfNeeded();
        registerTrackedReceiver(new DialogResultReceiver(), new IntentFilter("CloseDetailActivity"));
        registerTrackedReceiver(new QuestionAnswerReceiver(), new IntentFilter("UNLOCK_ITEM_INTENT"));
        registerTrackedReceiver(new SettingConfirmReceiver(), new IntentFilter("SETTING_CONFIRM"));
        RingtonePlayer.getInstance().setListener(null);
        playAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_player_detail);
        timerTask = new UpdateTimerTask();
        handler = new ActivityHandler(this);
        // The playback listener is attached only after timerTask and handler have been created.
        RingtonePlayer.getInstance().setListener(playbackCallback);
        // An "isPlay" extra starts playback as though the play button had been tapped.
        if (getIntent().getBooleanExtra("isPlay", false)) {
            playClickListener.onClick(playingStatusIcon);
        }
        InterstitialManager.getInstance().init();
    }

    @Override
    public void finish() {
        RingtoneUtils.resetSession();
        // Removes the timer before handler is set to null. onDestroy repeats this, and the null
        // check turns the second call into a no-op.
        if (!(handler == null || timerTask == null)) {
            handler.removeCallbacks(timerTask);
            handler = null;
            timerTask = null;
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful contact pick is handled. Contact permission is checked again, without
        // prompting, before the picked contact is used.
        if (requestCode == PICK_CONTACT_RESULT && resultCode == Activity.RESULT_OK) {
            if (checkContactPermission(false)) {
                onContactPicked(data);
            } else {
                showMessage(R.string.permission_denied, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when an ad is already showing, when offline, or when interstitials are
        // not supported. Otherwise it shows an ad first, and the MainApplication broadcast later
        // finishes the screen while adShowing is true.
        if (adShowing || !NetworkUtils.isNetworkAvailable(this) || !AppPreferences.getInstance().isSupportInter()) {
            hideProgress();
            super.onBackPressed();
        } else {
            showAd();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A tap on any fake call, alarm or SMS view stops the preview and asks for feedback.
        if (id == R.id.icon_accept_call || id == R.id.icon_decline_call || id == R.id.container_fake_call || id == R.id.container_fake_alarm || id == R.id.container_fake_sms) {
            togglePlayback(false);
            showFeedbackDialog();
        }
    }

    @Override
    public void onDestroy() {
        RingtoneUtils.resetSession();
        if (ringtoneTask != null) {
            // Cancelling the save task also keeps its onPostExecute from running against this
            // closing screen.
            ringtoneTask.cancel(true);
        }
        if (!(handler == null || timerTask == null)) {
            handler.removeCallbacks(timerTask);
            handler = null;
            timerTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RESULT:
                // Opens the picker only when the first result is granted (or no results came
                // back), no picker is already open, a type is pending and contact permission now
                // checks out. Any other outcome shows the rejection toast.
                if (!((grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) || contactPicking || pendingType == null || !checkContactPermission(false))) {
                    openContactPicker();
                    return;
                }
                break;
            case WRITE_SETTINGS_RESULT:
                // Applies the pending type only when the first result is granted (or absent) and
                // writing system settings is now allowed.
                if (!((grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) || pendingType == null || !Settings.System.canWrite(this))) {
                    applyRingtoneType(pendingType);
                    return;
                }
                break;
            default:
                // Unknown request codes are ignored without a toast.
                return;
        }
        showMessage(R.string.permission_reject, Toast.LENGTH_LONG);
    }

    @Override
    public void onResume() {
        super.onResume();
        RingtoneUtils.resetSession();
        // Continues the set flow when the user comes back to this screen. This needs API 23 or
        // higher, a pending type, no open question dialog and write-settings access now granted. A
        // contact type then opens the picker, and any other type is applied if storage permission
        // is held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !questionShown && awaitingPermission && pendingType != null && Settings.System.canWrite(this)) {
            if (pendingType == MediaType.CONTACT_RINGTONE) {
                if (!contactPicking && checkContactAndWritePermission(false, false)) {
                    openContactPicker();
                }
            } else if (hasStoragePermissions(getApplicationContext())) {
                applyRingtoneType(pendingType);
            }
        }
    }

    final void updateFavorite() {
        Context context = getApplicationContext();
        // The result of toggleFavorite is taken as the new state: true shows the favorited icon
        // and the success message, false the plain icon and the error message. Listeners are
        // notified either way.
        if (RingtoneUtils.toggleFavorite(context, ringtoneData)) {
            showMessageRes(MediaType.FAVORITE.getSuccessRes());
            favoriteIcon.setImageResource(R.drawable.icon_favorited);
        } else {
            favoriteIcon.setImageResource(R.drawable.icon_favorite);
            showMessageRes(MediaType.FAVORITE.getErrorRes());
        }
        for (EventCallback callback : ListRingtoneAdapter.getUpdateEventListeners()) {
            callback.onEvent(new Event<>("UpdateFavorite", ringtoneData));
        }
    }

    private void showFeedbackDialog() {
        fakeCallContainer.setVisibility(View.GONE);
        fakeCallView.setVisibility(View.GONE);
        fakeAlarmContainer.setVisibility(View.GONE);
        fakeSmsContainer.setVisibility(View.GONE);
        try {
            Intent intent = new Intent(this, DialogSettingRingtoneFeedback.class);
            intent.putExtra("confirmSettingSuccess", currentType.getTitle());
            // A fixed id is sent when no ringtone is loaded.
            intent.putExtra("ringtoneId", this.ringtoneData != null ? this.ringtoneData.id() : "1000000");
            startActivity(intent);
        } catch (Exception exc) {
            RingtoneUtils.logError(exc);
        }
    }

    private void openContactPicker() {
        // Clears the previous contact and marks the picker as open, so that onResume and the
        // permission callback do not open it a second time.
        contactUri = null;
        contactPicking = true;
        startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT_RESULT);
    }

    final void startPlayAnimation() {
        findViewById(R.id.img_anim_play).startAnimation(playAnimation);
    }

    private void showAdIfNeeded() {
        // The comparison is strict: with adCount 10, a counter of 11 sets adShown and syncs the
        // counter, while 10 does nothing.
        if (RingtoneUtils.getRingtoneCounter() > this.adCount) {
            adShown = true;
            RingtoneUtils.syncRingtoneCounter();
        }
    }

    private void showSettingSuccessViews() {
        // Hides every fake view first, then shows the one matching the type just set: alarm and
        // notification have their own views, and every other type gets the fake call.
        fakeCallContainer.setVisibility(View.VISIBLE);
        fakeCallView.setVisibility(View.GONE);
        fakeAlarmContainer.setVisibility(View.GONE);
        fakeSmsContainer.setVisibility(View.GONE);
        (currentType == MediaType.ALARM ? fakeAlarmContainer : currentType == MediaType.NOTIFICATION ? fakeSmsContainer : fakeCallView).setVisibility(View.VISIBLE);
    }

    private void showAd() {
        // adShowing is set before the ad is requested, so back presses and the MainApplication
        // broadcast can tell an ad is up.
        adShowing = true;
        InterstitialManager.getInstance().tryShowAd();
    }

    final void stopPlayAnimation() {
        findViewById(R.id.img_anim_play).clearAnimation();
        // Cancel and reset return the shared animation to its start, so startPlayAnimation can run
        // it again.
        playAnimation.cancel();
        playAnimation.reset();
    }

    final void showRingtoneQuestion() {
        // questionShown keeps onResume from continuing the set flow while the question dialog is
        // open.
        questionShown = true;
        startActivity(new Intent(this, DialogRingtoneQuestion.class));
    }

    /**
     * Copies the ringtone to a local file and registers it in MediaStore with only the chosen
     * type's flag set. It returns null when no file is produced, for DOWNLOAD (where the file
     * alone is the result), or when the insert fails. Any existing row with the same path is
     * deleted first, so repeated sets do not add duplicates.
     */
    private Uri saveRingtoneToMedia(com.veldavia.veryfunny.ringtone.model.Ringtone itemData, MediaType type) {
        ContentValues values = new ContentValues();
        values.put("mime_type", "audio/mp3");
        for (MediaType item : MediaType.values()) {
            // A setting key is set to true only when it matches the chosen type's key; all other
            // keys are false.
            values.put(item.getSettingKey(), item.getSettingKey().equals(type.getSettingKey()));
        }
        values.put("is_music", false);
        File localFile = RingtoneUtils.getRingtoneFile(getApplicationContext(), itemData, type);
        if (localFile == null) {
            return null;
        }
        // Points the model at the local copy and marks it offline before either return below.
        itemData.setFile(localFile.getPath()).isOnline(false).getHash();
        if (type == MediaType.DOWNLOAD) {
            return null;
        }
        try {
            values.put("artist", "tones.example");
            values.put("_data", localFile.getAbsolutePath());
            values.put("title", localFile.getName());
            values.put("_size", localFile.length());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(localFile.getAbsolutePath());
            getContentResolver().delete(uri, "_data=?", new String[]{localFile.getAbsolutePath()});
            return uri != null ? getContentResolver().insert(uri, values) : null;
        } catch (Exception ex) {
            RingtoneUtils.logError(ex, "DetailActivity", "Exception");
        }
        return null;
    }

    private String formatDuration(long millis) {
        // Seconds are not zero-padded: 65,000 ms gives "1:5" and 125,000 ms gives "2:5".
        return TimeUnit.MILLISECONDS.toMinutes(millis) + ":" + (TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
    }

    private void showMessage(int resId, int duration) {
        // Posts to the UI thread, so background code can call it.
        runOnUiThread(new DetailToastRunnable(this, resId, duration));
    }

    /**
     * Applies a saved URI for the given type and records the set. System types go through
     * RingtoneManager, a contact ringtone is written to the picked contact's custom_ringtone
     * column, and DOWNLOAD only shows a message and an ad. A null URI shows the type's error
     * message. The online notice is hidden on every path except a thrown error.
     */
    private void applyRingtone(Uri uri, MediaType type, com.veldavia.veryfunny.ringtone.model.Ringtone itemData) {
        if (uri != null || (type == MediaType.DOWNLOAD && !itemData.isOnline())) {
            if (type != MediaType.DOWNLOAD) {
                try {
                    if (type != MediaType.CONTACT_RINGTONE) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type.getFlag(), uri);
                    } else if (contactUri != null) {
                        ContentValues values = new ContentValues(1);
                        values.put("custom_ringtone", uri.toString());
                        getContentResolver().update(contactUri, values, null, null);
                    }
                    currentType = type;
                    // A Ringtone built from an earlier URI is stopped and dropped, so "try it"
                    // plays this one.
                    if (player != null) {
                        player.stop();
                        player = null;
                    }
                    ringtoneUri = uri;
                    Intent intent = new Intent(this, DialogSettingRingtoneSuccess.class);
                    intent.putExtra("confirmSettingSuccess", type.getTitle());
                    startActivity(intent);
                } catch (Exception exc) {
                    showMessageRes(type.getErrorRes());
                    if (exc instanceof SecurityException) {
                        Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } else {
                showMessageRes(type.getSuccessRes());
                showAd();
            }
            // Stores the last ringtone id for this type and counts the set toward the threshold
            // that showAdIfNeeded checks.
            AppPreferences.getInstance().put(type.getPrefKey(), itemData.id());
            RingtoneUtils.incrementRingtoneCounter();
            AnalyticsTracker.getInstance().logEvent("SetRingtone", 1);
            ringtonePlayer.attachViews(null, null);
        } else {
            showMessageRes(type.getErrorRes());
        }
        setOnlineText.setVisibility(View.GONE);
    }

    private void bindTypeViews(View parent) {
        // The font is loaded once and shared by every type view.
        Typeface font = RingtoneUtils.getRegularTypeface(getApplicationContext());
        for (int i = 0; i < typeViews.size(); i++) {
            bindTypeView(parent, typeViews.keyAt(i), typeViews.valueAt(i), font);
        }
    }

    private void bindTypeView(View parent, int resId, MediaType type, Typeface font) {
        View view = parent.findViewById(resId);
        // The tag holds the MediaType this view stands for; all type views share one listener.
        view.setTag(type);
        view.setOnClickListener(this.typeClickListener);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        }
    }

    private void animateFakeAlarm(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fake_alarm));
    }

    /**
     * Shows the online notice and progress only for online ringtones, then starts the set.
     * Clearing pendingType afterwards makes later onResume calls do nothing.
     */
    private void applyRingtoneType(MediaType type) {
        awaitingPermission = false;
        if (ringtoneData.isOnline()) {
            setOnlineText.setText(getString(type.getOnlineMessageRes()));
            setOnlineText.setVisibility(View.VISIBLE);
            showProgress();
        }
        prepareRingtone(ringtoneData, type);
        pendingType = null;
    }

    private void prepareRingtone(com.veldavia.veryfunny.ringtone.model.Ringtone itemData, MediaType type) {
        // Offline ringtones are saved and applied at once on the calling thread. Online ones reset
        // downloadOk and ringtoneUri first and run on the thread-pool executor, so more than one
        // can run at a time.
        if (!itemData.isOnline()) {
            applyRingtone(saveRingtoneToMedia(itemData, type), type, itemData);
            return;
        }
        downloadOk = true;
        ringtoneUri = null;
        showProgress();
        ringtoneTask = new SetRingtoneTask(this);
        ringtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SetRingtoneParams(itemData, type));
    }

    private void onContactPicked(Intent data) {
        try {
            contactUri = data.getData();
            // pendingType is cleared only when both a contact and a pending type exist.
            if (contactUri != null && pendingType != null) {
                prepareRingtone(ringtoneData, pendingType);
                pendingType = null;
            }
        } catch (Exception exc) {
            RingtoneUtils.logError(exc, "Set Ringtone for Contact error");
        }
    }

    private void animateFakeCall(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fake_call));
    }

    void onTypeSelected(MediaType type) {
        // DOWNLOAD starts at once, while every other type opens the confirm dialog first.
        if (type == MediaType.DOWNLOAD) {
            applyRingtoneType(type);
        } else {
            startActivity(new Intent(getApplicationContext(), DialogConfirmSetting.class));
        }
    }

    private void recordRingtoneHit(String id) {
        Integer hitId = parseId(id);
        // addIfAbsent checks and inserts in one step, so each id is reported at most once per
        // process. Ids of 0 or below, including unparsable ones, are skipped.
        if (hitId.intValue() > 0 && requestedIds.addIfAbsent(hitId)) {
            new AddRingtoneHitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        }
    }

    private void togglePlayback(boolean canPlay) {
        // The Ringtone is created once per set, from the URI last set.
        if (!(ringtoneUri == null || player != null)) {
            player = RingtoneManager.getRingtone(this, ringtoneUri);
        }
        // With no URI set yet, player stays null and nothing happens. After a stop or start, the
        // shared RingtonePlayer is reset.
        if (player != null) {
            if (!canPlay || player.isPlaying()) {
                player.stop();
            } else {
                player.play();
            }
            RingtonePlayer.getInstance().reset();
        }
    }

    private void requestSetRingtone(MediaType type) {
        // Marks the flow as waiting for permission so that onResume can continue it. The contact
        // branch tests pendingType, while other types apply the argument only when
        // checkWriteSettings returns false.
        awaitingPermission = true;
        questionShown = false;
        if (pendingType == MediaType.CONTACT_RINGTONE) {
            contactPicking = false;
            if (checkContactPermission(true)) {
                openContactPicker();
            }
        } else if (!checkWriteSettings()) {
            applyRingtoneType(type);
        }
    }

    private class SettingConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing isApproved extra counts as approval here, while the other receivers
            // default it to false.
            if (intent.getBooleanExtra("isApproved", true)) {
                requestSetRingtone(pendingType);
            }
        }
    }

    final void showMessageRes(int resId) {
        showMessage(resId, Toast.LENGTH_SHORT);
    }
}
