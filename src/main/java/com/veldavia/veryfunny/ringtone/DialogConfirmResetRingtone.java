/*
 * Confirms a ringtone reset with the msg_confirm_reset_ringtone message, and hands back a
 * "RESET_CONFIRM" intent carrying the user's choice as isApproved.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;

import com.bluesky.veryfunny.ringtone.R;

public class DialogConfirmResetRingtone extends PermissionDialogActivity {
    @Override
    protected Intent createResultIntent(boolean approved) {
        Intent intent = new Intent("RESET_CONFIRM");
        intent.putExtra("isApproved", approved);
        return intent;
    }

    @Override
    protected int getMessageResId() {
        return R.string.msg_confirm_reset_ringtone;
    }
}
