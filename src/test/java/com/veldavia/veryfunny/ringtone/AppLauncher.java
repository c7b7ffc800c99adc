/*
 * Drives the app with Robolectric as the host. main runs the Screens test through JUnitCore. That
 * test follows each activity the launcher intent leads to, then prints each screen's visible text
 * and saves a PNG of it. The launch argument reaches the test through the "launch.arg" system
 * property. settle, waitFor and awaitBackground are clock helpers that the job tests share; settle
 * moves the clock, and waitFor holds the clock still. WithServer makes every job test start
 * RingtoneServer once per class and wait for the app's AsyncTasks after each test.
 */
package com.veldavia.veryfunny.ringtone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.RingtoneServer;

/**
 * Starts the app the way a tap on its icon does, with Robolectric as the host: the stub server,
 * the Application from the manifest, the launcher activity, and each screen it hands over to.
 * Every screen's text is printed and its picture written to target/screens/. The optional
 * argument is a deep link (a URL) or an "onSearchKey" word, as a notification passes it.
 * It prints to System.err.
 */
public class AppLauncher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore.runClasses takes no test arguments, so the argument travels as a system
        // property read in Screens.launch; a missing argument becomes "".
        System.setProperty("launch.arg", args.length > 0 ? args[0] : "");
        // Up before the Application's start-up asks it for the config.
        RingtoneServer.start();
        Result r = JUnitCore.runClasses(Screens.class);
        // Each failure's stack trace is printed, and the exit code is 0 only when every test
        // passed.
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.err.println(r.getRunCount() + " run, " + r.getFailureCount() + " failed");
        // Robolectric leaves non-daemon threads behind, so the launcher ends the process itself.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screens {
        @Test
        public void launch() throws Exception {
            // Native graphics set up its JNI constants here on the main thread, before the app's
            // image tasks first use them from a background thread (done there, it can abort).
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
            for (Activity screen : AppLauncher.launch(System.getProperty("launch.arg", ""))) {
                String name = screen.getClass().getSimpleName();
                // Prints a line such as "== MainActivity: Ringtone | Morning Bell | ", with one "
                // | " after each visible TextView.
                System.err.println("== " + name + ": " + textOf(screen.getWindow().getDecorView()));
                snapshot(screen, name + ".png");
            }
        }
    }

    /** Base of the job tests: the stub server is up first, and no test ends with app tasks running. */
    public abstract static class WithServer {
        @BeforeClass
        public static void startServer() {
            RingtoneServer.start();
        }

        @After
        public void awaitApp() throws Exception {
            awaitBackground();
        }
    }

    /** The launcher intent, with a deep link for a URL argument or an "onSearchKey" extra. */
    static Intent launcherIntent(String arg) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), StartAcitivity.class.getName());
        if (arg.contains("://")) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(arg));
        } else if (!arg.isEmpty()) {
            intent.putExtra("onSearchKey", arg);
        }
        return intent;
    }

    /** Launches StartAcitivity and follows each activity it starts; returns the screens in order. */
    static List<Activity> launch(String arg) throws Exception {
        RingtoneServer.start();
        List<Activity> screens = new ArrayList<>();
        Intent next = launcherIntent(arg);
        // The walk stops when no activity was started, when the started intent names no component,
        // or after 5 screens, so screens that keep starting each other cannot loop forever.
        while (next != null && next.getComponent() != null && screens.size() < 5) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // The splash screen hands over when its 5 s have passed.
            settle(6000);
            screens.add(activity);
            next = shadowOf(activity).getNextStartedActivity();
            // Activities started through the application context are recorded on the application's
            // shadow, not the activity's, so both are checked.
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return screens;
    }

    /** Moves the clock while letting background tasks (network, AsyncTask) finish. */
    static void settle(long millis) throws InterruptedException {
        // For 6000 ms this makes 60 steps of 100 ms, each followed by 20 ms of real sleep, in
        // which background threads can finish and post their results to the main looper.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, clock held, until background work makes condition true (at most 20 s). */
    static void waitFor(BooleanSupplier condition) {
        // At most 400 rounds of 50 ms, about 20 s of real time; the clock never moves, so delayed
        // main-thread tasks do not fire while waiting.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits until the app's AsyncTasks are done: one still writing preferences when its test ends
     * would hang on Robolectric's reset, holding the MainApplication lock the next test needs.
     */
    static void awaitBackground() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 300 steps of 100 ms, 30 s of clock; if tasks are still running after that, it
        // returns without failing.
        for (int i = 0; i < 300 && pool.getActiveCount() > 0; i++) {
            settle(100);
        }
    }

    static String textOf(View view) {
        // Invisible or gone views and everything under them add no text.
        if (view.getVisibility() != View.VISIBLE) return "";
        // A TextView, buttons and edit boxes included, is treated as a leaf; its own text is taken
        // and its children are not walked.
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    static void snapshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Needs the decor view already laid out, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The "screens.dir" property overrides the folder; a relative path resolves against the
        // working directory.
        File out = new File(System.getProperty("screens.dir", "target/screens"), name);
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.err.println("screen " + out.getPath());
    }
}
