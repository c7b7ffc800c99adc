/*
 * Success dialog shown after a ringtone, alarm or notification sound is set, which can turn into a
 * feedback form. The first approval reveals the feedback field, and the email field as well when
 * no email is stored. The second approval sends the text on a background executor and closes.
 * settingType is read from the launching intent and selects both the congratulation message and
 * the feedback title.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bluesky.veryfunny.ringtone.R;

public class DialogSettingRingtoneFeedback extends PermissionDialogActivity {

    /**
     * False until the first approval, which reveals the form. It decides whether the next approval
     * reveals the form or sends the feedback.
     */
    private boolean feedbackShown = false;
    private String settingType ="";
    private String ringtoneId = "1000000";
    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        super.onContentReady(savedInstanceState);
        ((TextView) findViewById(R.id.btn_yes)).setText(R.string.feedback_message);
        findViewById(R.id.feedback_input).setVisibility(View.GONE);
        findViewById(R.id.email_input).setVisibility(View.GONE);
        feedbackShown = false;
        // settingType has to be read before getMessageResId is called below, because that method
        // branches on it.
        settingType = getIntent().getStringExtra("confirmSettingSuccess");
        ringtoneId = getIntent().getStringExtra("ringtoneId");
        ((TextView) findViewById(R.id.txtMessageDialog)).setText(getMessageResId());
    }

    @Override
    protected void finishWithResult(boolean isApproved) {

        if (isApproved) {
            // The first approval only changes the layout and does not call super, so the dialog
            // stays open.
            if (!feedbackShown) {
                feedbackShown = true;
                findViewById(R.id.feedback_input).setVisibility(View.VISIBLE);
                // The email field is offered only when preferences hold no email.
                if (TextUtils.isEmpty(AppPreferences.getInstance().getEmail())) {
                    findViewById(R.id.email_input).setVisibility(View.VISIBLE);
                }
                ((TextView) findViewById(R.id.btn_yes)).setText(R.string.send);
                ((TextView) findViewById(R.id.txtMessageDialog)).setText(getFeedbackTitleRes());
                findViewById(R.id.btn_no).setVisibility(View.GONE);

            }else
            {
                //Send feedback
                Toast.makeText(getApplicationContext(), R.string.msg_feedback_thank_you, Toast.LENGTH_LONG).show();

                try {
                    String feedback = String.valueOf(((EditText) findViewById(R.id.feedback_input)).getText());
                    String email = String.valueOf(((EditText) findViewById(R.id.email_input)).getText());
                    // An empty email field falls back to the stored email.
                    if (TextUtils.isEmpty(email)) email = AppPreferences.getInstance().getEmail();
                    // With no email at all, only two arguments are passed. The task then reads the
                    // second one as the ringtone tag, for example feedback plus "alarm_123".
                    if(TextUtils.isEmpty(email))
                    {
                        new SendFeedbackTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                feedback, settingType+"_"+ringtoneId);
                    }else{
                        new SendFeedbackTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                feedback, email, settingType+"_"+ringtoneId);

                    }

                } catch (Exception e) {
                    RingtoneUtils.logError(e);
                }
                // The thank-you toast and the close happen after the task is started, so the send
                // goes on in the background.
                super.finishWithResult(true);
            }
        } else {
            super.finishWithResult(false);
        }
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", DialogSettingRingtoneFeedback.class.getSimpleName());
        intent.putExtra("isApproved", isApproved);
        return intent;
    }
    @Override
    protected int getLayoutResId(){
        return R.layout.dialog_feedback_ringtone;
    }
    @Override
    protected int getMessageResId() {

        // "alarm" and "notify" get their own messages, and any other type falls through to the
        // ringtone message.
        if (settingType.equals("alarm")) {
            return R.string.msg_congratulations_new_alarm;
        } else if (settingType.equals("notify")) {
            return R.string.msg_congratulations_new_notification;
        } else {
            return R.string.msg_congratulations_new_ringtone;
        }
    }

    protected int getFeedbackTitleRes(){

        if (settingType.equals("alarm")) {
            return R.string.msg_feedback_new_alarm;
        } else if (settingType.equals("notify")) {
            return R.string.msg_feedback_new_notification;
        } else {
            return R.string.msg_feedback_new_ringtone;
        }
    }

    private static class SendFeedbackTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            //Content
            String feedback = strings[0];

            // Blank or whitespace-only feedback is dropped without a request.
            if(feedback!=null && feedback.trim().length()>0) {
                //Email address
                String email ="";
                String ringtone = "ring_1000000"; // default
                // The number of arguments decides their meaning. Three give feedback, email and
                // tag. Two give feedback and tag, with an empty email. One keeps the default tag
                // "ring_1000000".
                if(strings.length>2) {
                    email = strings[1];
                    ringtone = strings[2];
                }else if(strings.length>1)
                    ringtone = strings[1];
                RingtoneRepository.submitRating(feedback, email, ringtone);
            }
            return null;
        }
    }
}
