// Stand-in for the maker's promo library (lib.promo.core, not served): with(config).show() is a
// plain exit prompt that answers its activity with a "CLOSE_WAIT" broadcast; open() opens a store
// page (market://, else the web page) or a URL.
package lib.promo.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import lib.promo.core.config.ExitPromptConfig;

public final class StoreHelper {
    private final ExitPromptConfig config;

    private StoreHelper(ExitPromptConfig config) {
        this.config = config;
    }

    public static StoreHelper with(ExitPromptConfig config) {
        return new StoreHelper(config);
    }

    /**
     * OK closes the activity; Cancel keeps it and lets the prompt show on the next back.
     */
    public void show() {
        final Activity activity = config.getActivity();
        new AlertDialog.Builder(activity)
                .setMessage("Exit the app?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    closeWait(activity, false);
                    activity.finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> closeWait(activity, true))
                .setOnCancelListener(dialog -> closeWait(activity, true))
                .show();
    }

    private static void closeWait(Activity activity, boolean showRater) {
        Intent intent = new Intent("CLOSE_WAIT");
        intent.putExtra("showRater", showRater);
        activity.sendBroadcast(intent);
    }

    /**
     * A value holding "://" is opened as it is; any other value is a package name.
     */
    public static void open(Context context, String packageOrUrl) {
        String target = packageOrUrl.trim();
        if (target.contains("://")) {
            view(context, target);
            return;
        }
        try {
            view(context, "market://details?id=" + target);
        } catch (ActivityNotFoundException e) {
            view(context, "https://play.google.com/store/apps/details?id=" + target);
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
