// Stand-in for the maker's promo library (lib.promo.core, not served): the exit prompt's settings.
// The plain stand-in prompt uses only the activity; it shows no promoted lists or pages.
package lib.promo.core.config;

import android.app.Activity;
import android.content.SharedPreferences;

public final class ExitPromptConfig {
    private Activity activity;

    private ExitPromptConfig() {
    }

    public static ExitPromptConfig newInstance() {
        return new ExitPromptConfig();
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListUrl(String listUrl) {
    }

    public void setWebUrl(String webUrl) {
    }

    public void setPreferences(SharedPreferences preferences) {
    }

    public void setStorage(String storage) {
    }
}
