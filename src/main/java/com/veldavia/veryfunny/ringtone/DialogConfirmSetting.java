/*
 * Confirmation dialog for setting a ringtone: it hands the base dialog a result intent with action
 * SETTING_CONFIRM that carries the user's choice under isApproved, and it supplies the
 * ring-setting confirmation text as its message.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;

import com.bluesky.veryfunny.ringtone.R;

public class DialogConfirmSetting extends PermissionDialogActivity {

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("SETTING_CONFIRM");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    @Override
    protected int getMessageResId() {
        return R.string.setting_confirm_ring;
    }
}
