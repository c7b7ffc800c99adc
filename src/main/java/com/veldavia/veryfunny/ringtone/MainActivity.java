/*
 * Main screen of the ringtone app. setupContent builds the toolbar, the navigation drawer and a
 * three-tab pager, saves the system default sounds and opening dates, registers two broadcast
 * receivers and starts the ad SDK and a notification starter. A reset of the default sounds runs
 * in steps: the drawer item opens a confirm dialog, a receiver takes the answer, and
 * resetRingtones runs once permission checks pass, with awaitingResetConfirm and
 * awaitingSettingsPermission carrying state between these callbacks. The back key closes the
 * drawer, steps one tab left, or on the first tab shows an exit prompt that the static showRater
 * flag lets through once until a CLOSE_WAIT intent or finish resets it.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.bluesky.veryfunny.ringtone.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import org.greenrobot.eventbus.EventBus;
import lib.promo.core.StoreHelper;
import lib.promo.core.config.ExitPromptConfig;

import java.util.Calendar;

public class MainActivity extends BasePermissionActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so the value is shared by all instances in the process and outlives this activity;
     * onBackPressed shows the exit prompt only while it is true and clears it at once, so a second
     * back press does nothing until a CLOSE_WAIT intent or finish sets it again.
     */
    private static boolean showRater = true;
    DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    /**
     * Set by resetRingtones before its write-settings check and cleared only once that check
     * passes, so onResume and onRequestPermissionsResult know a reset is still pending after the
     * user returns from granting permission.
     */
    private boolean awaitingSettingsPermission = false;
    private View.OnClickListener searchClickListener = new SearchClickListener(this);
    /**
     * Set when the reset drawer item opens the confirm dialog; DialogResultReceiver ignores dialog
     * results unless it is set, and clears it after handling one.
     */
    private boolean awaitingResetConfirm = false;
    private View.OnClickListener menuClickListener = new DrawerClickListener(this);

    /**
     * Returns true only on the very first run, when FirstOpenTime is still unset; LastOpenTime is
     * refreshed on every call. Any exception is logged and the method returns whatever firstOpen
     * held at that point.
     */
    private boolean recordOpenDates() {
        boolean firstOpen = false;
        try {
            AppPreferences pref = AppPreferences.getInstance();
            long firstOpenMillis = pref.getLong("FirstOpenTime", 0L);
            if (firstOpenMillis <= 0) {
                firstOpen = true;
                pref.put("FirstOpenTime", System.currentTimeMillis());
            }
            pref.put("LastOpenTime", System.currentTimeMillis());
            Calendar today = Calendar.getInstance();
            String todayString = RingtoneUtils.dateFormat.format(today.getTime());
            String saved = pref.getString("TODAY");
            // Whenever today's formatted date differs from the stored TODAY value, the new date is
            // saved and the daily ringtone counter is reset, so the counter restarts once per
            // calendar day.
            if (!todayString.equals(saved)) {
                pref.put("TODAY", todayString);
                RingtoneUtils.resetRingtoneCounter();
            }
        } catch (Exception ex) {
            RingtoneUtils.logError(ex, "persistOpenDate error");
        }
        return firstOpen;
    }

    /**
     * Both prompt paths need the config filled in first. The store prompt is shown while the
     * FirstOpen flag is still true (finish clears it) or when dontshowagain is false. Otherwise,
     * for example after the user picked the rate item, which sets dontshowagain to true,
     * DialogExitActivity opens instead.
     */
    private void showExitPrompt() {
        AppPreferences pref = AppPreferences.getInstance();
        ExitPromptConfig spec = ExitPromptConfig.newInstance();
        spec.setActivity(this);
        spec.setListUrl(ApiConfig.getInstance().newSearchListRequest().getLabel());
        spec.setWebUrl(ApiConfig.getInstance().newWebRequest("%s").getLabel());
        spec.setPreferences(pref.getPreferences());
        spec.setStorage(ApiConfig.getInstance().getStorage());
        if (pref.getBoolean("FirstOpen", true) || !pref.getBoolean("dontshowagain", true)) {
            // The progress indicator stays up until a CLOSE_WAIT intent reaches the overridden
            // sendBroadcast, which hides it.
            showProgress();
            StoreHelper.with(spec).show();
        } else {
            Intent intent = new Intent(this, DialogExitActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Array order sets the tab positions: ringtone is 0, favorite is 1 and download is 2.
     * onBackPressed treats position 0 as the home tab.
     */
    private String[] getTabTitles() {
        return new String[]{
                getString(R.string.title_ringtone),
                getString(R.string.title_favorite),
                getString(R.string.title_download)
        };
    }

    /**
     * The toast is posted through runOnUiThread so this helper can be called from any thread.
     */
    private void showMessage(int message, int duration) {
        this.runOnUiThread(new ToastRunnable(this, message, duration));
    }

    /**
     * Walks the TabLayout's first child, the strip holding the tab views, and makes every TextView
     * inside each tab bold in the app's regular typeface. If the view tree has another shape, the
     * failed cast is caught and only printed, and the tabs keep their default font.
     */
    private void setTabTypeface(TabLayout tabLayout) {
        try {
            Typeface type = RingtoneUtils.getRegularTypeface(getApplicationContext());
            ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
            int tabCount = slidingTabStrip.getChildCount();
            for (int i = 0; i < tabCount; i++) {
                ViewGroup tabView = (ViewGroup) slidingTabStrip.getChildAt(i);
                int childCount = tabView.getChildCount();
                for (int b = 0; b < childCount; b++) {
                    View tabViewChild = tabView.getChildAt(b);
                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(type, Typeface.BOLD);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Restores the system ringtones saved on first launch; stops at the first SecurityException.
    private void resetRingtones(String... ringParams) {
        // The flag is set before the check so that an early return leaves the reset marked as
        // pending.
        awaitingSettingsPermission = true;
        // When checkWriteSettings returns true, nothing is reset now. The flag stays set, so
        // onResume or onRequestPermissionsResult calls this method again later.
        if (checkWriteSettings()) {
            return;
        }
        awaitingSettingsPermission = false;
        int returnMessageResourceId = R.string.reset_ringtone_success;
        for (String ringParam : ringParams) {
            try {
                // Defaults suit the ringtone key: "defaultRingtoneURI" matches neither branch
                // below, so it keeps TYPE_RINGTONE and DEFAULT_RINGTONE_URI.
                int type = RingtoneManager.TYPE_RINGTONE;
                Uri defaultRing = Settings.System.DEFAULT_RINGTONE_URI;
                if (ringParam.equals("defaultNotificationURI")) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    defaultRing = Settings.System.DEFAULT_NOTIFICATION_URI;
                } else if (ringParam.equals("defaultAlarmURI")) {
                    type = RingtoneManager.TYPE_ALARM;
                    defaultRing = Settings.System.DEFAULT_ALARM_ALERT_URI;
                }
                String preRingParam = AppPreferences.getInstance().getString(ringParam, "");
                // If no URI was saved on first launch, the generic Settings.System default URI for
                // that type is written instead.
                if (!TextUtils.isEmpty(preRingParam)) {
                    defaultRing = Uri.parse(preRingParam);
                }
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type, defaultRing);
                AnalyticsTracker.getInstance().logEvent("ResetRingtone", 1);
            } catch (Exception ex) {
                RingtoneUtils.logError(ex);
                if (ex instanceof SecurityException) {
                    returnMessageResourceId = R.string.permission_denied;
                    break;
                }
            }
        }
        showMessage(returnMessageResourceId, Toast.LENGTH_LONG);
    }

    /**
     * Called from outside to re-arm or suppress the one-shot exit prompt on the next back press.
     */
    public static void setShowRater(boolean show) {
        showRater = show;
    }

    // Remembers the system default sounds on first launch so they can be restored later.
    private void saveDefaultRingtones() {
        try {
            AppPreferences pref = AppPreferences.getInstance();
            long firstOpenMillis = pref.getLong("FirstOpenTime", 0L);
            // Saves only while FirstOpenTime is unset. setupContent calls this before
            // recordOpenDates sets that time; swapping the two calls would mean the defaults are
            // never saved. Each type is stored only when the system returns a non-null URI.
            if (firstOpenMillis <= 0) {
                Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                if (defaultRingtone != null) {
                    pref.put("defaultRingtoneURI", defaultRingtone.toString());
                }
                defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                if (defaultRingtone != null) {
                    pref.put("defaultNotificationURI", defaultRingtone.toString());
                }
                defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM);
                if (defaultRingtone != null) {
                    pref.put("defaultAlarmURI", defaultRingtone.toString());
                }
            }
        } catch (Exception ex) {
            RingtoneUtils.logError(ex);
        }
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        // Endpoints are configured before any other setup step.
        RingtoneUtils.configureEndpoints(null);
        // Must run before recordOpenDates, because the first-launch test here reads the
        // FirstOpenTime that recordOpenDates writes.
        saveDefaultRingtones();
        recordOpenDates();
        Toolbar toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        // The built-in hamburger indicator is turned off; img_menu below opens the drawer through
        // its own click listener instead.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setItemIconTintList(null);
        }
        findViewById(R.id.img_menu).setOnClickListener(menuClickListener);
        findViewById(R.id.icon_search_top).setOnClickListener(searchClickListener);
        // RESET_CONFIRM leads straight to a reset when approved. CloseDetailActivity is checked
        // against awaitingResetConfirm and leads to a permission request first.
        registerTrackedReceiver(new ResetConfirmReceiver(), new IntentFilter("RESET_CONFIRM"));
        registerTrackedReceiver(new DialogResultReceiver(), new IntentFilter("CloseDetailActivity"));
        TabPagerAdapter adapter = new TabPagerAdapter(this.getSupportFragmentManager(), getTabTitles());
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        // Gives each tab view in the strip left and right margins of common_five_dp. The tabs must
        // already exist, so this runs after setupWithViewPager.
        for (int j = 0; j < tabLayout.getTabCount(); j++) {
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(j);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            int padding = getResources().getDimensionPixelOffset(R.dimen.common_five_dp);
            layoutParams.setMargins(padding, 0, padding, 0);
            tab.requestLayout();
        }
        setTabTypeface(tabLayout);
        tabLayout.addOnTabSelectedListener(new TabChangeListener(this));
        // A non-empty onSearchKey extra forwards that query to SearchActivity at once and counts
        // the open as coming from a notification.
        String onSearchKey = getIntent().getStringExtra("onSearchKey");
        if (onSearchKey != null && !onSearchKey.isEmpty()) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("onSearchKey", onSearchKey);
            startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.show_search, R.anim.hide_search).toBundle());
            AnalyticsTracker.getInstance().logEvent("OpenFromNotify", 1);
        }
        new NotificationServiceStarter(MainActivity.this, 20000L, 20000L).start();
        RingtonePlayer.getInstance();
        // The ad SDK is started for interstitial and banner units; onPause and onResume below
        // forward lifecycle calls to it.
        IronSource.init(MainActivity.this, getString(R.string.ironsrc_app_id),
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.BANNER);
        IntegrationHelper.validateIntegration(MainActivity.this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.request_ringtone:
                AnalyticsTracker.getInstance().logEvent("RequestNewRingtone", 1);
                Intent intent = new Intent(getApplicationContext(), RequestNewRingActivity.class);
                startActivity(intent);
                break;
            case R.id.reset_ringtone:
                // Marks the confirm dialog as pending so DialogResultReceiver will act on its
                // result.
                awaitingResetConfirm = true;
                intent = new Intent(this, DialogConfirmResetRingtone.class);
                startActivity(intent);
                break;
            case R.id.vote_app:
                // Choosing to rate sets dontshowagain, which from then on makes showExitPrompt
                // open DialogExitActivity instead of the store prompt.
                AppPreferences.getInstance().put("dontshowagain", true);
                AnalyticsTracker.getInstance().logEvent("Give5Stars", 1);
                String packageName = getPackageName();
                StoreHelper.open(this, packageName);
                break;
            case R.id.email:
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("text/plain");
                // The recipient is taken from the menu item's title after trimming and removing
                // the "Email:" label, so the address shown in the drawer is the one used.
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{item.getTitle().toString().trim().replace("Email:", "")});
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Send request via email");
                mailIntent.putExtra(Intent.EXTRA_TEXT, "Hello, ");
                // createChooser may find no handler; the resulting exception is turned into a
                // short toast instead of a crash.
                try {
                    startActivity(Intent.createChooser(mailIntent, "Send mail..."));
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.privacy_policy:
                String policyURI = "https://policy.example/privacy/";
                StoreHelper.open(this, policyURI);
                break;
            default:
                break;

        }
        // Every branch, the default one included, closes the drawer. Returning false leaves the
        // item unselected.
        drawerLayout.closeDrawer(Gravity.START);
        return false;
    }

    /**
     * Cleanup runs before the activity closes. super.finish sits in finally, so the activity still
     * finishes if a step throws, though later steps are skipped.
     */
    @Override
    public void finish() {
        try {
            // Re-arms the exit prompt for the next launch, and the stored FirstOpen flag is
            // cleared so later exit prompts follow the dontshowagain rule.
            showRater = true;
            AppPreferences.getInstance().put("FirstOpen", false);
            RingtoneUtils.clearAllCaches();
            RemoteLoader.clearCache();
            InterstitialManager.getInstance().destroy();
            RingtonePlayer.getInstance().release();
            OriginStorageManager.getInstance().shutdown();
            String value = AppPreferences.getInstance().getString("supportOpenWeb");
            if (value != null) {
                // A stored supportOpenWeb value is opened on exit only when, after trimming, it
                // starts with "http" or "com.".
                if (value.trim().startsWith("http") || value.trim().startsWith("com.")) {
                    StoreHelper.open(MainActivity.this, value);
                }
            }
        } catch (Exception ex) {
            RingtoneUtils.logError(ex);
        } finally {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Any playing preview stops on every back press, whatever else happens next.
        RingtonePlayer.getInstance().stop();
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // On the first tab the exit prompt is the only action, and only while showRater holds.
            // On a later tab the pager steps one tab to the left, for example from download (2) to
            // favorite (1).
            if (tabLayout.getSelectedTabPosition() <= 0) {
                if (showRater) {
                    showRater = false;
                    showExitPrompt();
                }
            } else {
                ViewPager viewPage = (ViewPager) findViewById(R.id.viewpager);
                viewPage.setCurrentItem(tabLayout.getSelectedTabPosition() - 1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Marks the app's data as not loaded so the next launch reloads it, then shuts storage
            // down and unregisters from EventBus.
            getMainApp().setDataLoaded(false);
            OriginStorageManager.getInstance().shutdown();
            EventBus.getDefault().unregister(this);
            RingtoneUtils.syncRingtoneCounter();
            super.onDestroy();
        } catch (Exception ex) {
            RingtoneUtils.logError(ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(MainActivity.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Runs the reset only when the first result was not refused, a reset is pending, and
            // writing system settings is allowed. An empty result array is not counted as refused,
            // so the other two checks decide.
            case storageRequestCode:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean denied = grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED;
                    if (denied || !awaitingSettingsPermission || !Settings.System.canWrite(this)) {
                        showMessage(R.string.permission_denied, Toast.LENGTH_LONG);
                    } else {
                        resetRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Picks up a pending reset when the user returns, for example from the system
            // write-settings screen, once both write-settings and storage permissions are held.
            if (awaitingSettingsPermission && Settings.System.canWrite(this) && hasStoragePermissions(getApplicationContext())) {
                resetRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
            }
        }
    }

    /**
     * A CLOSE_WAIT intent sent through this activity is handled here and never broadcast: it sets
     * showRater from its extra (false when absent) and hides the progress shown by showExitPrompt.
     * All other intents go through normally.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        if ("CLOSE_WAIT".equals(intent.getAction())) {
            showRater = intent.getBooleanExtra("showRater", false);
            hideProgress();
        } else {
            super.sendBroadcast(intent);
        }
    }

    private class DialogResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("SendFrom");
            if (awaitingResetConfirm) {
                // Only results marked as coming from "Dialog", in any letter case, are handled.
                // Approval goes through ensureBasicPermissions first; refusal shows the
                // permission-denied message.
                if (from != null && from.equalsIgnoreCase("Dialog")) {
                    awaitingResetConfirm = false;
                    boolean isApproved = intent.getBooleanExtra("isApproved", false);
                    if (isApproved) {
                        ensureBasicPermissions();
                    } else {
                        showMessage(R.string.permission_denied, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    private class ResetConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing isApproved extra counts as refusal, and a refusal does nothing here.
            boolean isApproved = intent.getBooleanExtra("isApproved", false);
            if (isApproved) {
                resetRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
            }
        }
    }
}
