/*
 * Exit dialog that asks the user to rate the app. It shows yes, no and later buttons, and can
 * switch to a feedback form with send and cancel. A single listener class handles all five
 * buttons, choosing what to do from the label it was created with. Most choices write the
 * dontshowagain preference and close the app's task with finishAffinity. "No" only swaps in the
 * feedback form, and "Send" posts the typed text on a background executor. Destroying the dialog
 * always sets MainActivity's show-rater flag.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bluesky.veryfunny.ringtone.R;

import lib.promo.core.StoreHelper;

public class DialogExitActivity extends AppCompatActivity {

    private TextView yesButton;
    private TextView sendButton;
    private TextView cancelButton;
    private EditText feedbackInput;
    private TextView laterButton;
    private TextView noButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        //Remove title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_exit);
        setFinishOnTouchOutside(true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The dialog takes 80% of the screen width, so a 1080 px wide display gives 864 px, and
        // its height follows the content.
        int width = (int) (metrics.widthPixels * .8);
        this.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        bindViews();
    }

    /**
     * Each button gets its own listener instance with a fixed action string. The feedback field is
     * only looked up here and is shown later by showFeedbackForm.
     */
    private void bindViews(){

        feedbackInput = findViewById(R.id.feedbackForm);

        noButton = findViewById(R.id.btn_rate_no);
        noButton.setOnClickListener(new RateClickListener("No"));

        yesButton = findViewById(R.id.btn_rate_yes);
        yesButton.setOnClickListener(new RateClickListener( "Yes"));

        laterButton = findViewById(R.id.btn_rate_later);
        laterButton.setOnClickListener(new RateClickListener( "Later"));

        sendButton = findViewById(R.id.btn_rate_send);
        sendButton.setOnClickListener(new RateClickListener("Send"));

        cancelButton = findViewById(R.id.btn_rate_cancel);
        cancelButton.setOnClickListener(new RateClickListener("Cancel"));

    }

    /**
     * Hides the three rating buttons and shows the input with send and cancel. The dialog stays
     * open, so the user's next tap goes to one of those two buttons.
     */
    private void showFeedbackForm(){

        sendButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        laterButton.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        feedbackInput.setVisibility(View.VISIBLE);

        TextView txtMessage = findViewById(R.id.txtMessageDialog);
        txtMessage.setText(getString(R.string.rate_title));

    }



    @Override
    protected void onDestroy() {
        // This runs on every destroy, whichever button closed the dialog or if the user tapped
        // outside it.
        MainActivity.setShowRater(true);
        super.onDestroy();
    }

    /**
     * Static so the task holds no reference to the activity. It expects the feedback text as its
     * only argument, reads the email from preferences, and submits both with the source tag
     * "exit".
     */
    private static class SendFeedbackTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            String feedback = strings[0];
            String email = AppPreferences.getInstance().getEmail();

            RingtoneRepository.submitRating(feedback, email, "exit");
            return null;
        }
    }

    private class RateClickListener implements View.OnClickListener {

        /**
         * Holds one of "Yes", "No", "Later", "Send" or "Cancel"; onClick compares against these
         * exact strings.
         */
        private String action = "";
        public RateClickListener(String action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {

            Activity activity = DialogExitActivity.this;
            if (action.equals("Later")) {

                // "Later" stores dontshowagain as true, while "Yes" and "No" store false.
                AppPreferences.getInstance().putBoolean("dontshowagain", true);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();

            } else if (action.equals("Yes")) {

                AppPreferences.getInstance().putBoolean("dontshowagain", false);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                // Opens the store page for this app's own package, then logs the rating click.
                StoreHelper.open(activity, activity.getPackageName());
                AnalyticsTracker.getInstance().logEvent("ClickRateApp", 1);

            } else if (action.equals("No")) {

                // Returns early so that finishAffinity is skipped and the form stays on screen.
                showFeedbackForm();

                AppPreferences.getInstance().putBoolean("dontshowagain", false);
                return;

            } else {
                if (action.equals("Send")) {


                    // Whatever text is in the field is sent, including an empty string.
                    String feedback = feedbackInput.getText().toString();
                    new SendFeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedback);

                } else if (!action.equals("Cancel"))  return;

                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            }
            // Closes this activity and the ones below it in the task that share its affinity,
            // which ends the app's visible screens.
            finishAffinity();
        }
    }
}
