/*
 * Base for a yes/no permission dialog shown as an activity. onCreate builds a title-less window at
 * 90% screen width from an overridable layout, sets the message, finds the title and description
 * views and wires both buttons; subclasses then set text through the show and set helpers in
 * onContentReady. Yes, no, back and touch outside all go through finishWithResult, which
 * broadcasts the subclass's intent, if any, and finishes.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bluesky.veryfunny.ringtone.R;

public abstract class PermissionDialogActivity extends AppCompatActivity {
    protected TextView description1View;
    protected TextView description2View;
    protected TextView title1View;
    protected TextView title2View;

    /**
     * Subclasses build the broadcast for the user's answer; returning null sends nothing.
     */
    protected abstract Intent createResultIntent(boolean granted);

    /**
     * Called at the end of onCreate, after all views are bound; empty by default.
     */
    protected void onContentReady(Bundle savedInstanceState) {
    }

    protected void finishWithResult(boolean granted) {
        Intent intent = createResultIntent(granted);
        if (intent != null) {
            getApplicationContext().sendBroadcast(intent);
        }
        finish();
    }

    /**
     * Each show helper makes its view visible before setting the text, so a view hidden in the
     * layout appears only once a subclass calls it.
     */
    protected void showDescription1(int resId) {
        this.description1View.setVisibility(View.VISIBLE);
        this.description1View.setText(getString(resId));
    }

    protected void showDescription2(int resId) {
        this.description2View.setVisibility(View.VISIBLE);
        this.description2View.setText(getString(resId));
    }

    protected void setNoButtonText(int resId) {
        ((TextView) findViewById(R.id.btn_no)).setText(getString(resId));
    }

    protected void setYesButtonText(int resId) {
        ((TextView) findViewById(R.id.btn_yes)).setText(getString(resId));
    }

    protected void showTitle1(int resId) {
        this.title1View.setVisibility(View.VISIBLE);
        this.title1View.setText(getString(resId));
    }

    protected void showTitle2(int resId) {
        this.title2View.setVisibility(View.VISIBLE);
        this.title2View.setText(getString(resId));
    }

    @Override
    public void onBackPressed() {
        // Reports a refusal before the default back handling runs.
        finishWithResult(false);
        super.onBackPressed();
    }

    /**
     * Activity.onTouchEvent returns true only when a touch outside closed the dialog, which counts
     * as a refusal, as back does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (super.onTouchEvent(event)) {
            finishWithResult(false);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is cleared before super.onCreate, so no saved view or fragment state is
        // restored on recreation.
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        // Window.FEATURE_NO_TITLE must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE); // disable title
        setContentView(getLayoutResId());
        // Lets an outside touch close the dialog, which onTouchEvent then reports as a refusal.
        setFinishOnTouchOutside(true);

        // Width is 90% of the screen, e.g. 1080 px gives 972; height wraps the content.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) findViewById(R.id.txtMessageDialog)).setText(getMessageResId());
        this.title1View = findViewById(R.id.title1);
        this.title2View = findViewById(R.id.title2);
        this.description1View = findViewById(R.id.description1);
        this.description2View = findViewById(R.id.description2);

        findViewById(R.id.btn_no).setOnClickListener(new ButtonClickListener());
        findViewById(R.id.btn_yes).setOnClickListener(new ButtonClickListener());

        onContentReady(savedInstanceState);
    }

    protected int getLayoutResId() {
        return R.layout.dialog_permission_confirmation;
    }

    protected int getMessageResId() {
        return R.string.permission_require;
    }

    private class ButtonClickListener implements View.OnClickListener {
        private ButtonClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Any click other than the yes button, including no, counts as a refusal.
            PermissionDialogActivity.this.finishWithResult(v.getId() == R.id.btn_yes);
        }
    }
}
