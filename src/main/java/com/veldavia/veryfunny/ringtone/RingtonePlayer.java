/*
 * Plays one ringtone at a time through a single shared MediaPlayer, from either a local file or an
 * online URL, and mirrors its state into a progress bar, a status icon and a PlayerListener.
 * playWithActivity resets state in playRingtone, then posts a PreparePlayerTask to a background
 * HandlerThread. That task sets the data source, starts a 10-second PlayerCountDownTimer and calls
 * prepareAsync. PreparedListener then starts playback, while ErrorListener, the timeout or a
 * failed online setDataSource calls refreshSource, whose PlayUrlTask switches the storage host and
 * posts a DataSourceUpdater. UI and listener updates are posted to the main thread. The active and
 * started flags, position and duration are shared across these threads.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bluesky.veryfunny.ringtone.R;
import com.crashlytics.android.Crashlytics;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.io.File;
import java.lang.ref.WeakReference;

public class RingtonePlayer {
    /**
     * Cleared by release, so the next getInstance builds a new player, MediaPlayer and thread.
     */
    private static RingtonePlayer instance;
    PlayerListener listener;
    /**
     * Holds a local file path, or the online URL part that PreparePlayerTask and PlayUrlTask turn
     * into a full URL.
     */
    private String currentUrl;
    ProgressBar progressBar;
    private Handler mainHandler = null;
    /**
     * Worker thread that runs prepare, start, pause, stop and progress runnables; it is null after
     * release.
     */
    private HandlerThread playerThread;
    private Handler workerHandler;
    /**
     * The last posted StartPlaybackRunnable, kept so that a newer start or stop can remove it from
     * the queue.
     */
    private Runnable pendingStart = null;
    private Runnable progressRunnable;
    /**
     * The most recent prepare request, removed from the queue when a newer one is posted or on
     * stop.
     */
    private PreparePlayerTask prepareTask = null;
    Ringtone currentRingtone = null;
    /**
     * Holds -1 when no ringtone is selected or its id is not numeric.
     */
    private int ringtoneId = -1;
    /**
     * Reset to 1 for each new ringtone; getProgress divides by it and returns 0 when it is zero or
     * negative.
     */
    int duration = 1;
    private int position = 1;
    /**
     * True from playRingtone until reset; it gates progress, pausing and the start after prepare.
     */
    boolean active = false;
    /**
     * On API 21 and later, isPlaying returns this flag.
     */
    boolean started = false;
    private ImageView iconView;
    /**
     * Cleared after a local file fails and its online copy has been replayed.
     */
    private boolean canPlay = true;

    MediaPlayer mediaPlayer = null;

    public void setRingtoneId(int ringtoneId) {
        this.ringtoneId = ringtoneId;
    }

    public interface PlayerListener {
        void onBeforePlay(Ringtone ringtone);

        void onError(Ringtone ringtone);

        void onPause(Ringtone ringtone);

        void onPlay(Ringtone ringtone);

        void onStop(Ringtone ringtone);
    }

    public void attachViews(ProgressBar progressBar, ImageView iconView) {
        this.iconView = iconView;
        this.progressBar = progressBar;

        // Shows the bar right away when views are attached in the middle of a playback.
        if (active && this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void markActive() {
        active = true;
    }

    private void markInactive() {
        active = false;
    }

    private void notifyProgress() {
        if (progressBar != null) {
            postToMain(new HideProgressTask(this, progressBar));
        }
    }

    private RingtonePlayer() {
        mediaPlayer = new MediaPlayer();
        // Android O and later set the music stream through AudioAttributes; older versions use the
        // stream-type call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
        playerThread = new HandlerThread("ThePlayerThread", Process.THREAD_PRIORITY_BACKGROUND);
        // Started here so getWorkerHandler can always take a looper until release.
        playerThread.start();
    }

    synchronized void startPlayback() {
        // With the play-handler preference, the start runs on the worker and replaces any queued
        // start; otherwise it runs on the calling thread. In both cases play() reports PLAY at
        // once, even before a queued start has run.
        if (AppPreferences.getInstance().isPlayHandler()) {
            if (pendingStart != null) {
                getWorkerHandler().removeCallbacks(pendingStart);
            }
            pendingStart = new StartPlaybackRunnable(this);
            getWorkerHandler().post(pendingStart);
        } else {
            mediaPlayer.start();
            updateUi();
        }
        play();
    }

    /**
     * Returns null once release has cleared playerThread.
     */
    private synchronized Handler getWorkerHandler() {
        if (workerHandler == null && playerThread != null) {
            workerHandler = new Handler(playerThread.getLooper());
        }
        return workerHandler;
    }

    private synchronized void postToMain(Runnable task) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (mainHandler != null) {
            mainHandler.post(task);
        }
    }

    void updateUi() {
        postToMain(new ShowProgressTask(this));
    }


    /**
     * ProgressUpdater calls back into this method, so the bar refreshes every 500 ms until
     * isPlaying turns false. A single runnable is reused so that stop can remove it.
     */
    final void scheduleProgressUpdate() {
        if (isPlaying()) {
            if (progressRunnable == null) {
                progressRunnable = new ProgressUpdater(this);
            }
            if (playerThread != null) {
                getWorkerHandler().postDelayed(progressRunnable, 500);
            }
        }
    }

    public enum PlayState {
        BEFORE_PLAY,
        PLAY,
        PAUSE,
        NORMAL,
        ERROR
    }

    final void play() {
        updateStatusIcon(PlayState.PLAY);
        updateUi();
        notifyState(PlayState.PLAY);
    }

    /**
     * reset only takes effect while the player is active, but the error is always recorded and
     * ERROR always notified. Crashlytics gets a report only with a non-null error, a non-empty URL
     * and play logging on, so a timeout's ("", null) is not reported.
     */
    void reportError(final String lastUrlTried, final Exception error) {
        reset();
        MonitoringTracker.getInstance().recordPlayError(currentRingtone);
        notifyState(PlayState.ERROR);
        if (error == null || TextUtils.isEmpty(lastUrlTried) || !AppPreferences.getInstance().isLogPlay()) {
            return;
        }
        CountryException countryException = new CountryException("Play error: " + lastUrlTried + "\n", error);
        Crashlytics.logException(countryException);
    }

    final void notifyState(RingtonePlayer.PlayState state) {
        // Captured now, so the listener gets the ringtone that was current at call time even if it
        // changes before the main thread runs the task.
        Ringtone targetRingtone = currentRingtone;
        postToMain(new NotifyListenerTask(this, state, targetRingtone));
    }

    public synchronized void playWithActivity(Ringtone ringtone, Activity activity, ProgressBar progressBar, ImageView imageView) {
        // One request is skipped after a missing local file was retried from its online copy
        if (!canPlay) {
            canPlay = true;
            return;
        }
        playRingtone(ringtone, progressBar, imageView);
        // Drops a prepare that has not started yet, so only the latest ringtone gets prepared.
        if (prepareTask != null) {
            getWorkerHandler().removeCallbacks(prepareTask);
        }
        prepareTask = new PreparePlayerTask(activity);
        getWorkerHandler().post(prepareTask);
    }

    private void playRingtone(Ringtone ringtone, ProgressBar bar, ImageView img) {
        if (isPlaying()) {
            stop();
        } else {
            reset();
        }
        // Marked active before any prepare is queued, so PreparedListener will start playback.
        this.markActive();
        this.duration = 1;
        this.position = 0;
        this.started = true;
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        if (bar != null) {
            this.progressBar = bar;
        }
        if (img != null) {
            this.iconView = img;
        }
        // Cleared first, so a non-numeric id that makes Integer.valueOf throw leaves -1.
        this.ringtoneId = -1;
        try {
            setRingtoneId(Integer.valueOf(ringtone.id()));
        } catch (Exception exception) {
            RingtoneUtils.logError(exception);
        }
        currentUrl = ringtone.getFile();
        // A blank file path or an online ringtone plays from its URL; a local path whose file is
        // missing is cleared and switched to online.
        if (RingtoneUtils.isBlank(currentUrl) || ringtone.isOnline()) {
            currentUrl = ringtone.isOnline(true).getUrl();
        } else {
            File file = new File(currentUrl);
            if (!file.exists()) {
                currentUrl = ringtone.setFile("").isOnline(true).getUrl();
            }
        }
        // The outgoing ringtone's play is recorded before it is replaced.
        if (this.currentRingtone != null) {
            MonitoringTracker.getInstance().recordPlay(this.currentRingtone);
        }
        this.currentRingtone = ringtone;
        notifyState(PlayState.BEFORE_PLAY);
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the activity weakly, so a queued task does not keep it alive; if it is collected, the
     * task does nothing.
     */
    static class PreparePlayerTask implements Runnable {
        private WeakReference<Activity> activityRef;

        public PreparePlayerTask(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            Activity activity = activityRef.get();
            RingtonePlayer player = RingtonePlayer.getInstance();
            Ringtone ringtone = player.currentRingtone;
            if (activity == null || ringtone == null) {
                return;
            }
            try {
                // The player is reset first, because setDataSource needs a MediaPlayer in the idle
                // state.
                RingtonePlayer.getInstance().mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Started before prepareAsync; if neither listener cancels it within 10 s, onFinish
            // reports an error and refreshes the source.
            PlayerCountDownTimer.startTimer();
            try {
                MediaPlayer mediaPlayer = player.mediaPlayer;
                if (ringtone.isOnline()) {
                    String url = ApiConfig.getInstance().newListRequest().newTagRequest(player.currentUrl).getLabel();
                    mediaPlayer.setDataSource(url);
                } else {
                    mediaPlayer.setDataSource(activity, Uri.fromFile(new File(player.currentUrl)));
                }
                mediaPlayer.setOnPreparedListener(new PreparedListener(this, player, activity, ringtone));
                mediaPlayer.setOnErrorListener(new ErrorListener(this, player, activity, ringtone));
                mediaPlayer.prepareAsync();
                // On API 21 and later, an online ringtone with no connection stays active and
                // loses its timeout, leaving the outcome to the listeners.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && ringtone.isOnline()
                        && !NetworkUtils.isConnected(activity, true)) {
                    player.markActive();
                    PlayerCountDownTimer.cancelTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();
                PlayerCountDownTimer.cancelTimer();
                if (ringtone == null) {
                    return;
                }
                // A local file that fails is deleted and the ringtone is replayed from its online
                // copy; canPlay is cleared after the replay call.
                if (!ringtone.isOnline()) {
                    try {
                        File file = new File(ringtone.getFile());
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception ignored) {
                    }
                    ringtone.setFile("").isOnline(true).getUrl();
                    player.playWithActivity(ringtone, activity, player.progressBar, player.iconView);
                    player.canPlay = false;
                } else {
                    RingtonePlayer.refreshSource();
                }
            }
        }

        /**
         * Acts only below API 21 for an online ringtone with no connection: it reports an error
         * and returns true so the caller skips its own start or refresh.
         */
        final boolean handleOnlineFallback(Activity activity, RingtonePlayer player, Ringtone ringtone) {
            if (ringtone.isOnline() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !NetworkUtils.isConnected(activity, true)) {
                player.markActive();
                player.reportError("", null);
                return true;
            }
            return false;
        }
    }

    public static synchronized RingtonePlayer getInstance() {
        if (instance == null) {
            instance = new RingtonePlayer();
        }
        return instance;
    }

    /**
     * The list icon shows playing for PLAY and normal for PAUSE. Other states show download for a
     * local ringtone, or record a full play and keep the normal icon for an online one. Other
     * views switch between the big playing icon and the ringtone icon.
     */
    public void updateStatusIcon(RingtonePlayer.PlayState playState) {
        if (this.iconView != null && currentRingtone != null) {
            int iconRes = R.drawable.icon_normal;
            if (iconView.getId() == R.id.icon_list_ringtone_status) {
                if (PlayState.PLAY.equals(playState)) {
                    iconRes = R.drawable.icon_playing;
                } else if (!PlayState.PAUSE.equals(playState)) {
                    if (!currentRingtone.isOnline()) {
                        iconRes = R.drawable.icon_download;
                    } else {
                        currentRingtone.setCurrentPosition(currentRingtone.getDuration());
                        MonitoringTracker.getInstance().recordPlay(currentRingtone);
                    }
                }
            } else {
                iconRes = PlayState.PLAY.equals(playState)
                        ? R.drawable.icon_playing_big
                        : R.drawable.icon_ringtone;
            }
            postToMain(new SetImageResourceRunnable(this, this.iconView, iconRes));
        }
    }

    /**
     * The MediaPlayer is reset before release and then set to null, and the thread is quit.
     * Clearing instance lets getInstance build a fresh player.
     */
    public synchronized void release() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            progressBar = null;
            iconView = null;
            currentRingtone = null;
            progressRunnable = null;
            if (playerThread != null) {
                playerThread.quit();
            }
            playerThread = null;
            workerHandler = null;
            mainHandler = null;
            instance = null;
        } catch (Exception exception) {
            RingtoneUtils.logError(exception);
        }
    }

    /**
     * For example, position 1500 and duration 3000 give 50. The position is also saved on the
     * current ringtone.
     */
    public int getProgress() {
        int progress = 0;
        if (active) {
            try {
                if (this.duration <= 0) {
                    return 0;
                }
                position = this.mediaPlayer.getCurrentPosition();
                this.currentRingtone.setCurrentPosition(this.position);
                progress = (int) (100.0f * (this.position / (float) this.duration));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return progress;
    }

    public int getPosition() {
        // A zero position while active queues a ReloadTask, but the value returned now is still 0.
        if (active && this.position == 0) {
            getWorkerHandler().post(new ReloadTask(this));
        }
        return this.position;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getRingtoneId() {
        return this.ringtoneId;
    }

    /**
     * Holds the player weakly, so queued updates do not keep a released player alive.
     */
    private static class ProgressUpdater implements Runnable {
        private WeakReference<RingtonePlayer> playerRef;

        public ProgressUpdater(RingtonePlayer player) {
            this.playerRef = new WeakReference<>(player);
        }

        public void run() {
            RingtonePlayer player = playerRef.get();
            if (player != null) {
                if (player.progressBar != null) {
                    player.progressBar.setProgress(player.getProgress());
                }
                player.scheduleProgressUpdate();
            }
        }
    }

    public boolean isPlaying() {
        try {
            // From API 21 on the tracked flag is used instead of asking the MediaPlayer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return started;
            }
            return mediaPlayer.isPlaying();
        } catch (Exception ignored) {
        }
        // Below API 21, a null or failing MediaPlayer makes the call throw, and false is returned.
        return false;
    }

    public boolean isActive() {
        return this.active;
    }

    public void pause() {
        // Does nothing when no ringtone is active; otherwise the pause runs on the worker and
        // PAUSE is reported at once.
        if (!active) {
            return;
        }
        markActive();
        getWorkerHandler().post(new PausePlaybackRunnable(this));
        notifyState(PlayState.PAUSE);
        updateStatusIcon(PlayState.PAUSE);
    }

    public void togglePlayPause() {
        markActive();
        if (isPlaying()) {
            pause();
        } else {
            // started is cleared before the start task is queued.
            started = false;
            getWorkerHandler().post(new StartPlaybackTask(this));
        }
    }

    /**
     * Removes queued progress, start and prepare runnables so that none runs after the stop, then
     * resets the state.
     */
    public void stop() {
        ringtoneId = -1;
        if (isPlaying()) {
            started = false;
            getWorkerHandler().post(new StopPlayerRunnable(this));
        }
        if (progressRunnable != null) {
            getWorkerHandler().removeCallbacks(progressRunnable);
        }
        if (pendingStart != null) {
            getWorkerHandler().removeCallbacks(pendingStart);
            pendingStart = null;
        }
        if (prepareTask != null) {
            getWorkerHandler().removeCallbacks(prepareTask);
            prepareTask = null;
        }
        reset();
    }

    public void reset() {
        // Only acts while active, so repeated stops or errors do not re-notify NORMAL.
        if (active) {
            this.position = 0;
            markInactive();
            notifyProgress();
            updateStatusIcon(PlayState.NORMAL);
            notifyState(PlayState.NORMAL);
        }
    }

    static void refreshSource() {
        executeUrlTask();
    }

    /**
     * In the background: rebuilds the URL, switches the storage host, and posts a data-source
     * update, which stops playback, to the worker. The result arrives on the main thread.
     */
    static class PlayUrlTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Kept for onPostExecute, which passes the error and the URL to reportError.
         */
        private Exception error;
        private String url = "";

        private PlayUrlTask() {
        }

        @Override
        protected Boolean doInBackground(String... values) {
            RingtonePlayer player = getInstance();
            try {
                this.url = ApiConfig.getInstance().newListRequest().newTagRequest(player.currentUrl).getLabel();
                // Switch to the other storage host when the resolved URL still points at the current one
                if (this.url.contains(ApiConfig.fallbackStorage)) {
                    // For example, a fallback equal to the primary host becomes the secondary
                    // host; any other value becomes the primary host.
                    ApiConfig.fallbackStorage = ApiConfig.fallbackStorage.equalsIgnoreCase(ApiConfig.primaryStorageHost) ? ApiConfig.secondaryStorageHost : ApiConfig.primaryStorageHost;
                }
                ApiConfig.getInstance().setOriginStorage(ApiConfig.fallbackStorage);
                // The data-source swap runs on the worker thread, in order with the other player
                // runnables.
                player.getWorkerHandler().post(new DataSourceUpdater(this, player));
            } catch (Exception e) {
                RingtoneUtils.logError(e);
                this.error = e;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // The URL stays empty if building it threw, so such failures are reported without
                // a Crashlytics entry.
                if (!result) {
                    getInstance().reportError(this.url, this.error);
                    return;
                }
                return;
            } catch (Exception e) {
                RingtoneUtils.logError(e);
            }
        }
    }

    private static void executeUrlTask() {
        // Runs on the shared thread pool rather than the default serial executor, so a refresh is
        // not queued behind other tasks.
        new PlayUrlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only one timer exists at a time, held in the static instance.
     */
    static class PlayerCountDownTimer extends CountDownTimer {
        public PlayerCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        private static PlayerCountDownTimer instance;

        public static void cancelTimer() {
            if (instance != null) {
                instance.cancel();
            }
        }

        public static void startTimer() {
            // An earlier prepare's timer is cancelled, so only the latest prepare can time out.
            cancelTimer();
            // 10000 ms total with a 1000 ms tick, so about ten ticks are logged before onFinish.
            instance = new PlayerCountDownTimer(10000, 1000);
            instance.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            RingtoneUtils.logMessage("PlayerCountDownTimer.onTick() " + millisUntilFinished + " " + Thread.currentThread().getName());
        }

        @Override
        public void onFinish() {
            RingtonePlayer player = RingtonePlayer.getInstance();
            try {
                player.reportError("", null);
                // The refresh is retried only when a ringtone is still selected; if reporting
                // throws, the error is reported again with that ringtone's URL.
                if (player.currentRingtone != null) {
                    RingtonePlayer.refreshSource();
                }
            } catch (Exception exception) {
                RingtoneUtils.logError(exception, "PlayerCountDownTimer.onFinish()");
                player.reportError(player.currentRingtone.getUrl(), exception);
            }
        }
    }
}
