/*
 * Drives the app from its launch activity through AppLauncher and checks where it lands. The
 * splash screen finishes into a MainActivity with three tabs, links and a plain word open
 * SearchActivity with the search text filled in, and the crash handler restarts the splash screen.
 * The crash test installs a SecurityManager for its duration, so the handler's process exit
 * becomes a catchable exception.
 */
package com.veldavia.veryfunny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bluesky.veryfunny.ringtone.R;
import com.google.android.material.tabs.TabLayout;

import java.security.Permission;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Jobs 2 and 18 of JOBS.md: the splash hand-over, the links that open a search, the crash restart. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends AppLauncher.WithServer {
    @Test
    public void job2_splashHandsOverToMainActivityWithThreeTabs() throws Exception {
        // An empty argument is a plain start; the list holds the activities started in order,
        // splash first, and the size check shows nothing else opened.
        List<Activity> screens = AppLauncher.launch("");
        assertTrue(screens.get(0).isFinishing());
        MainActivity main = (MainActivity) screens.get(1);
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Ringtone", tabs.getTabAt(0).getText().toString());
        assertEquals("Favorite", tabs.getTabAt(1).getText().toString());
        assertEquals("Download", tabs.getTabAt(2).getText().toString());
        assertEquals(2, screens.size());
    }

    @Test
    public void job2_deepLinkAndSearchKeyOpenSearchWithTheirWords() throws Exception {
        assertEquals("funny song 2", searchText(AppLauncher.launch("https://tones.example/tim-kiem/funny-song_2.html")));
        assertEquals("topdown", searchText(AppLauncher.launch("https://tones.example/top-downloads")));
        assertEquals("bell", searchText(AppLauncher.launch("bell")));
    }

    private static String searchText(List<Activity> screens) {
        // The search screen is taken as the last activity started, since a launch passes through
        // other screens first.
        SearchActivity search = (SearchActivity) screens.get(screens.size() - 1);
        return ((EditText) search.findViewById(R.id.input_search)).getText().toString();
    }

    @Test
    public void job18_crashRelaunchesStartWithRestart() throws Exception {
        // The handler ends the process; here the exit is refused so the test can look on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            new CrashRestartHandler(null).uncaughtException(Thread.currentThread(), new IllegalStateException());
            fail("the handler ends the process");
        } catch (SecurityException e) {
            // The status the handler exits with is read from the exception the manager threw.
            assertEquals("exit 2", e.getMessage());
        } finally {
            // Removed in finally so the manager does not outlive this test.
            System.setSecurityManager(null);
        }
        // The handler starts the splash screen before exiting; relaunching with that intent shows
        // the restart toast.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartAcitivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(StartAcitivity.class, restart).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("needs to restart"));
    }
}
