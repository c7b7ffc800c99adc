/*
 * Robolectric tests of what back does on the detail and home screens. Before each test the
 * Application starts and loads its config from RingtoneServer, and the test waits until the
 * default list is in preferences. The rater flag is also set on before each test. After each test
 * the process-wide InterstitialManager is destroyed. The rating-dialog tests reach
 * DialogExitActivity through rateDialog, which plays a finished first use and then presses back on
 * a second MainActivity. The outcome is read straight from AppPreferences keys and from the
 * intents the screens started.
 */
package com.veldavia.veryfunny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bluesky.veryfunny.ringtone.R;
import com.veldavia.veryfunny.ringtone.model.Ringtone;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.RingtoneServer;

/**
 * Issue 6's jobs: the detail screen's back through the stand-in interstitial (5) and the exit
 * prompt with the rating dialog (14).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExitJobsTest extends AppLauncher.WithServer {

    /** The Application's config load from the stub server has stored the default list. */
    @Before
    public void startServerThenApp() {
        // Getting the application runs its start-up, which starts the config request; waitFor then
        // idles the main looper until the background result is stored.
        RuntimeEnvironment.getApplication();
        AppLauncher.waitFor(() -> !AppPreferences.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA").isEmpty());
        // Static flag, set before any MainActivity in these tests is built.
        MainActivity.setShowRater(true);
    }

    /** The manager is process-wide: its cooldown must not reach other tests. */
    @After
    public void releaseAds() {
        if (InterstitialManager.getInstance() != null) InterstitialManager.getInstance().destroy();
    }

    /** Job 5: back shows the interstitial (its opening starts the cooldown), then the screen closes. */
    @Test
    public void job5_detailBackShowsInterstitialThenCloses() {
        DetailActivity detail = detailOf(RingtoneUtils.getDefaultOnlineRingtones().get(0));
        // Set after the screen's start, whose remote-config fetch rewrites them from the config.
        AppPreferences prefs = AppPreferences.getInstance();
        assertTrue(prefs.isFullData());
        prefs.put("supportInter", true);
        prefs.put("waitingShowNextInter", 30L);

        detail.findViewById(R.id.btn_back).performClick();
        // With interstitials on, back does not finish at once; closing waits for the ad, and
        // waitFor idles the looper until it does.
        assertFalse(detail.isFinishing());
        AppLauncher.waitFor(detail::isFinishing);
        // A second show is refused inside the 30 cooldown set above, which shows that the first
        // one really opened.
        assertFalse(InterstitialManager.getInstance().tryShowAd());
    }

    @Test
    public void detailBackWithoutInterstitialsClosesAtOnce() {
        DetailActivity detail = detailOf(RingtoneUtils.getDefaultOnlineRingtones().get(0));
        // With interstitials off, the click itself finishes the screen, with no looper turn
        // needed.
        AppPreferences.getInstance().put("supportInter", false);

        detail.findViewById(R.id.btn_back).performClick();
        assertTrue(detail.isFinishing());
    }

    /** Job 14, first use: the exit prompt; Cancel keeps the app and lets back ask again, OK exits. */
    @Test
    public void job14_firstBackOnHomeTabOpensExitPrompt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The progress bar is shown while the prompt is open and hidden again after Cancel.
        View progress = main.findViewById(R.id.progress_bar_loading);

        main.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(View.VISIBLE, progress.getVisibility());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dialog's posted click handling before the state is checked.
        idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog object each time shows that Cancel left nothing blocking a second prompt.
        assertTrue(again != prompt && again.isShowing());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        // The default true means a missing key would fail; only a stored false passes.
        assertFalse(AppPreferences.getInstance().getBoolean("FirstOpen", true));
    }

    /** Job 14, after the first use: back opens DialogExitActivity; Later closes and keeps it from asking. */
    @Test
    public void job14_rateDialogLater() {
        DialogExitActivity dialog = rateDialog().get();
        dialog.findViewById(R.id.btn_rate_later).performClick();
        // Later stores true, so the rating dialog is not offered again.
        assertTrue(AppPreferences.getInstance().getBoolean("dontshowagain", false));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void job14_rateDialogYesOpensStorePage() {
        DialogExitActivity dialog = rateDialog().get();
        dialog.findViewById(R.id.btn_rate_yes).performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + dialog.getPackageName(), store.getDataString());
        // As with FirstOpen, the default true makes this pass only if Yes stored false.
        assertFalse(AppPreferences.getInstance().getBoolean("dontshowagain", true));
        assertTrue(dialog.isFinishing());
    }

    /** No swaps in the feedback form and stays; Send sends the text to the server and closes. */
    @Test
    public void job14_rateDialogNoThenSendSendsFeedback() {
        ActivityController<DialogExitActivity> controller = rateDialog();
        DialogExitActivity dialog = controller.get();
        dialog.findViewById(R.id.btn_rate_no).performClick();
        EditText form = dialog.findViewById(R.id.feedbackForm);
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_rate_yes).getVisibility());
        assertFalse(dialog.isFinishing());
        // No also stores false, keeping the dialog eligible for later.
        assertFalse(AppPreferences.getInstance().getBoolean("dontshowagain", true));

        form.setText("more cats");
        dialog.findViewById(R.id.btn_rate_send).performClick();
        assertTrue(dialog.isFinishing());
        // Polls the server's request log for a log request with event=more, the word "cats" from
        // the form and action=exit; matching substrings avoids depending on how the space in the
        // text is encoded.
        AppLauncher.waitFor(() -> RingtoneServer.start().requests().stream()
                .anyMatch(r -> r.contains("/rest/log?event=more") && r.contains("cats") && r.contains("action=exit")));
        // Runs the rest of the lifecycle so the activity does not outlive the test.
        controller.pause().stop().destroy();
    }

    /** First use ends with OK on the prompt (MainActivity.finish); the next back on tab 0 opens the rating dialog. */
    private ActivityController<DialogExitActivity> rateDialog() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().finish();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        // The dialog is built from the very intent MainActivity started, so its extras are exactly
        // what MainActivity passed.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DialogExitActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DialogExitActivity.class, next).setup();
    }

    /** The row's intent, as ListRingtoneAdapter builds it. */
    private static DetailActivity detailOf(Ringtone ringtone) {
        // The extra is the ringtone's toString() text, which the detail screen reads as
        // "ring_data"; ListJobsTest parses the same extra with Gson.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("ring_data", ringtone.toString());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs every main-looper task due at the current clock time without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
