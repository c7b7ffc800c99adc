/*
 * Permission dialog that asks for storage and contact access together, using two titles and two
 * descriptions with allow and deny buttons. Its result is a CloseDetailActivity intent tagged with
 * this class's name so that receivers can tell which dialog answered.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;
import android.os.Bundle;

import com.bluesky.veryfunny.ringtone.R;

public class DialogContactPermissionConfirm extends PermissionDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Emptying the bundle before the superclass sees it means a recreated dialog restores no
        // saved state and rebuilds its texts from scratch.
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        showTitle1(R.string.permission_storage_title);
        showDescription1(R.string.permission_storage);
        showTitle2(R.string.permission_contact_title);
        showDescription2(R.string.permission_contact);
        setYesButtonText(R.string.allow);
        setNoButtonText(R.string.deny);
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        // The simple class name tells this reply apart from other dialogs that send the same
        // CloseDetailActivity action.
        intent.putExtra("SendFrom", DialogContactPermissionConfirm.class.getSimpleName());
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    @Override
    public int getMessageResId() {

        return R.string.permission_require;
    }
}
