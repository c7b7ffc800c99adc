/*
 * Permission dialog that asks only for storage access, with allow and deny buttons. Its result is
 * a CloseDetailActivity intent carrying the choice under isApproved.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;
import android.os.Bundle;

import com.bluesky.veryfunny.ringtone.R;

public class DialogPermissionConfirm extends PermissionDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);


        showTitle1(R.string.permission_storage_title);
        showDescription1(R.string.permission_storage);

        setYesButtonText(R.string.allow);
        setNoButtonText(R.string.deny);
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        // The sender tag is the fixed string "Dialog", not the class name used by the contact
        // variant.
        intent.putExtra("SendFrom", "Dialog");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

}
