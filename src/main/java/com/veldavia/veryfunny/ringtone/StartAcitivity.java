/*
 * Splash screen shown at launch or when opened from a notification or link. onCreate may show a
 * restart notice and turns a matching link path into a search term, and onResume starts a
 * five-second countdown that calls finish. finish does the handoff: it marks the notification id
 * as sent, takes a search key from the intent and opens MainActivity with a custom animation and
 * that key. It also opens a store page when an openApp extra is present.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.bluesky.veryfunny.ringtone.R;

import java.util.ArrayList;
import java.util.List;

import lib.promo.core.StoreHelper;
import notification.history.store.SentNotificationStore;

public class StartAcitivity extends Activity
{
    /**
     * Search term handed to MainActivity in finish; it is filled from a link in onCreate or
     * overridden by the onSearchKey extra.
     */
    private String pendingSearch = "";

    private FinishCountdown timer;
    private class FinishCountdown extends CountDownTimer
    {
        public FinishCountdown(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            StartAcitivity.this.finish();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    }
    /**
     * Starts at most one countdown per activity instance, so repeated resumes don't restart the
     * five-second wait.
     */
    public void startTimer(){
        if (timer == null) {
            timer = new FinishCountdown(5000L, 1000);
            timer.start();
        }
    }
    @Override
    public void finish()
    {
        // Cancels the timer so an early finish, such as from back, is not followed by a second
        // finish from onFinish.
        if (timer != null)timer.cancel();

        String idLastSent=getIntent().getStringExtra("idLastSent");
        if (idLastSent !=null && !idLastSent.isEmpty()) {
            AlarmNotification.markSent(idLastSent);
            SentNotificationStore.save(getApplicationContext());
        }

        String pushKey=getIntent().getStringExtra("onSearchKey");
        // A non-empty onSearchKey extra takes priority over a term parsed from a link.
        if (!TextUtils.isEmpty(pushKey))pendingSearch =pushKey;

        try
        {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Started from the application context, which needs NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle optsBundle = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                    R.anim.show_main_activity, R.anim.hide_start_activity).toBundle();
            if (!RingtoneUtils.isBlank(pendingSearch))
                intent.putExtra("onSearchKey", pendingSearch);

            getApplicationContext().startActivity(intent, optsBundle);
        }
        catch (final Exception ex)
        {
            RingtoneUtils.logError(ex);
        }
        String url = getIntent().getStringExtra("openApp");
        if (url != null && url.length() > 0) StoreHelper.open(this,url);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_starting);
        boolean restart=false;
        Intent startInput=getIntent();
        String reRun=startInput.getStringExtra("restart");
        // Only the exact string "true" in the restart extra counts; a restart also skips the
        // remote-config fetch at the end of onCreate.
        restart=("true".equals(reRun));
        if(restart)
        {
            Toast.makeText(this, "Sorry, the application has unknown error.\nIt needs to restart...", Toast.LENGTH_LONG).show();
        }
        // a deep link opens the matching search, or the top-news / top-downloads lists
        if (startInput != null && startInput.getData() != null)
        {
            String url = String.valueOf(startInput.getData());
            List<String> dataKey = new ArrayList<>();
            dataKey.add("/tim-kiem/");
            dataKey.add("/bai-hat/");
            dataKey.add("/danh-muc/");
            dataKey.add("/top-news");
            dataKey.add("/top-downloads");
            for (String key : dataKey)
            {
                int i= url.indexOf(key);
                // i > 0 requires the marker to appear after the start of the link; the first
                // marker in list order wins.
                if (i > 0)
                {
                    String title = "";
                    if (key.equals("/top-news"))
                    {
                        title = "topnew";
                    }
                    else if (key.equals("/top-downloads"))
                    {
                        title = "topdown";
                    }
                    else
                    {
                        // Example: '.../bai-hat/some_song-name.html' becomes 'some song name'. The
                        // .html suffix is dropped, separators and %20 turn into spaces, and runs
                        // of spaces collapse to one.
                        title=url.substring(i + key.length());
                        title=title.replace(".html", "");
                        title = title.replace("_", " ");
                        title = title.replace("-", " ");
                        title = title.replace("%20", " ");
                        title = title.replace("+", " ");
                        while(title.contains("."))
                            title = title.replace(".", " ");

                        // Repeats because one pass over three spaces leaves two, so '   ' becomes
                        // '  ' and then ' '.
                        while(title.contains("  "))
                            title = title.replace("  ", " ");
                    }
                    pendingSearch = title;
                    break;
                }
            }
        }
        try
        {
            ((MainApplication) getApplication()).setDataLoaded(true);
        }
        catch (Exception ex)
        {
            RingtoneUtils.logError(ex);
        }
        if (!restart)
        {
            RingtoneUtils.fetchRemoteConfig(StartAcitivity.this);
        }
    }

    @Override
    protected void onResume()
    {
        startTimer();
        super.onResume();
    }
}
