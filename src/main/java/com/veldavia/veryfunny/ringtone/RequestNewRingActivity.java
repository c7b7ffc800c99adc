/*
 * Screen where the user asks for a new ringtone or an update to one, giving a name, an optional
 * singer and an email. A toggle pair of icon-and-label views sets the request type and restyles
 * itself. Submitting checks the network, validates name and email, stores the email in
 * AppPreferences and builds a feedback request through ApiConfig. Its label goes to a background
 * task that fetches it as URL text. The task closes the screen at once; name and singer are
 * cleared, while the email is kept for the next visit.
 */
package com.veldavia.veryfunny.ringtone;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluesky.veryfunny.ringtone.R;
import com.veldavia.veryfunny.ringtone.model.ModelRequest;

import java.lang.ref.WeakReference;

public class RequestNewRingActivity extends AdActivity implements View.OnClickListener {

  private EditText nameInput, singerInput, emailInput;
  /**
   * False means a new-ring request; getRequestType maps it to new or update.
   */
  private boolean isUpdateRequest = false;

  /**
   * The selected option gets the checked icon and white text, and the other gets the plain icon
   * and the input color.
   */
  private void updateTypeViews() {
    if (isUpdateRequest) {
      ((ImageView) findViewById(R.id.img_request_new)).setImageResource(R.drawable.icon_check);
      ((TextView) findViewById(R.id.txt_request_new)).setTextColor(getResources().getColor(R.color.colorInput));

      ((ImageView) findViewById(R.id.img_request_update)).setImageResource(R.drawable.icon_checked);
      ((TextView) findViewById(R.id.txt_request_update)).setTextColor(getResources().getColor(R.color.white));
    } else {
      ((ImageView) findViewById(R.id.img_request_new)).setImageResource(R.drawable.icon_checked);
      ((TextView) findViewById(R.id.txt_request_new)).setTextColor(getResources().getColor(R.color.white));

      ((ImageView) findViewById(R.id.img_request_update)).setImageResource(R.drawable.icon_check);
      ((TextView) findViewById(R.id.txt_request_update)).setTextColor(getResources().getColor(R.color.colorInput));
    }
  }

  private void bindViews() {
    nameInput = (EditText) findViewById(R.id.edt_name);
    singerInput = (EditText) findViewById(R.id.edt_singer);
    emailInput = (EditText) findViewById(R.id.edt_mail);
    nameInput.setTypeface(RingtoneUtils.getRegularTypeface(getApplicationContext()));
    singerInput.setTypeface(RingtoneUtils.getRegularTypeface(getApplicationContext()));
    emailInput.setTypeface(RingtoneUtils.getRegularTypeface(getApplicationContext()));

    // Clicks on the text fields also reach onClick, where they match no case and only redraw the
    // type views.
    nameInput.setOnClickListener(this);
    singerInput.setOnClickListener(this);
    emailInput.setOnClickListener(this);

    findViewById(R.id.img_request_new).setOnClickListener(this);
    findViewById(R.id.txt_request_new).setOnClickListener(this);
    findViewById(R.id.img_request_update).setOnClickListener(this);
    findViewById(R.id.txt_request_update).setOnClickListener(this);

    updateTypeViews();

    // Prefills the email saved by an earlier submit.
    String email = AppPreferences.getInstance().getEmail();
    if (!TextUtils.isEmpty(email)) {
      emailInput.setText(email);
    }
  }

  private String getRequestType() {
    return isUpdateRequest ? "update" : "new";
  }

  private void clearInputs() {
    nameInput.setText("");
    singerInput.setText("");
    nameInput.requestFocus();
  }

  @Override
  protected void setupContent(Bundle savedInstanceState) {
    setContentView(R.layout.activity_request_new_ring);
    findAdViews();

    bindViews();
  }

  public void clickBack(View view) {
    super.onBackPressed();
  }

  public void clickSubmit(View view) {
    if (!NetworkUtils.isNetworkAvailable(getApplicationContext(), true)) {
      return;
    }
    // Checks run in order, name first and then email, so only the first failing field gets a toast
    // and focus.
    View focus = null;
    if (RingtoneUtils.isBlank(nameInput.getText().toString())) {
      Toast.makeText(getApplicationContext(), getString(R.string.msg_name_empty), Toast.LENGTH_SHORT).show();
      focus = nameInput;
    } else if (!RingtoneUtils.isValidEmail(emailInput.getText().toString())) {
      Toast.makeText(getApplicationContext(), getString(R.string.msg_email_invalid), Toast.LENGTH_SHORT).show();
      focus = emailInput;
    } else {
      // The email is persisted before the request is sent, so it is prefilled next time whatever
      // the fetch does.
      AppPreferences.getInstance().setEmail(emailInput.getText().toString());
      ModelRequest requestCall = new ModelRequest(getRequestType(), nameInput.getText(), singerInput.getText(), emailInput.getText());
      String request = ApiConfig.getInstance().newFeedbackRequest(requestCall).getLabel();
      new SubmitRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
      clearInputs();
    }
    if (focus != null)
      focus.requestFocus();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.img_request_new:
      case R.id.txt_request_new: {
        isUpdateRequest = false;
        break;
      }
      case R.id.img_request_update:
      case R.id.txt_request_update: {
        isUpdateRequest = true;
        break;
      }
    }
    updateTypeViews();
  }

  @Override
  public void onResume() {
    super.onResume();
    // pause any sound that is still playing
    RingtonePlayer.getInstance().pause();
  }

  private static class SubmitRequestTask extends AsyncTask<String, Void, Void> {
    /**
     * Weak, so the queued task does not keep the finished activity alive.
     */
    private WeakReference<RequestNewRingActivity> activityRef;

    public SubmitRequestTask(RequestNewRingActivity context) {
      this.activityRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(String... params) {
      // The fetch is skipped if the activity has already been collected, which is possible because
      // onPreExecute finishes it first.
      RequestNewRingActivity activity = activityRef.get();
      if (activity == null || activity.getApplicationContext() == null) {
        return null;
      }
      RingtoneRepository.fetchUrlText(params[0]);
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      //show alert
      RequestNewRingActivity activity = activityRef.get();
      if (activity == null) return;
      Toast.makeText(activity, activity.getString(R.string.msg_after_request), Toast.LENGTH_LONG).show();
      activity.finish();
    }
  }
}
