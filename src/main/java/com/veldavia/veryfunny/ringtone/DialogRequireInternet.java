/*
 * Dialog that tells the user a network connection is needed. On approval it opens the system
 * settings screen before the base dialog closes.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;
import android.provider.Settings;

import com.bluesky.veryfunny.ringtone.R;

public class DialogRequireInternet extends PermissionDialogActivity {

    @Override
    protected int getMessageResId() {
        return R.string.msg_toast_connect_network;
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {

        // The result intent is null, so whatever this dialog reports comes from finishWithResult.
        return null;
    }

    @Override
    protected void finishWithResult(boolean isApproved) {

        // Only approval launches system settings (request code 1111). Refusal just closes the
        // dialog.
        if (isApproved) {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1111);
        }

        super.finishWithResult(isApproved);
    }
}
