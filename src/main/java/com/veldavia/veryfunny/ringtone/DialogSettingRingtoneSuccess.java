/*
 * Dialog that confirms a ringtone, alarm or notification sound was set. It reads the
 * confirmSettingSuccess extra to pick both the title and the description text, and it reuses the
 * feedback layout. Its result is a CloseDetailActivity intent tagged with this class's name.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;
import android.os.Bundle;

import com.bluesky.veryfunny.ringtone.R;

public class DialogSettingRingtoneSuccess extends PermissionDialogActivity {
    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        super.onContentReady(savedInstanceState);

        // "alarm" and "notify" pick their own description, and anything else uses the ringtone
        // description.
        String settingType = getIntent().getStringExtra("confirmSettingSuccess");
        int message;
        if (settingType.equals("alarm")) {
            message = R.string.msg_popup_set_alarm_succes;
        } else if (settingType.equals("notify")) {
            message = R.string.msg_popup_set_notifi_succes;
        } else {
            message = R.string.msg_popup_set_ringtone_succes;
        }

        showDescription1(message);
    }
    @Override
    protected int getLayoutResId(){
        return R.layout.dialog_feedback_ringtone;
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", DialogSettingRingtoneSuccess.class.getSimpleName());
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    @Override
    protected int getMessageResId() {

        // Reads the extra again and maps it to the matching title with the same three-way choice
        // as the description.
        String settingType = getIntent().getStringExtra("confirmSettingSuccess");
        if (settingType.equals("alarm")) {
            return R.string.title_popup_set_alarm_succes;
        } else if (settingType.equals("notify")) {
            return R.string.title_popup_set_notifi_succes;
        } else {
            return R.string.title_popup_set_ringtone_succes;
        }
    }
}
