/*
 * Maps clickable view ids to the MediaType action they trigger, so a view id can be looked up to
 * choose the action.
 */
package com.veldavia.veryfunny.ringtone;

import android.util.SparseArray;

import com.bluesky.veryfunny.ringtone.R;

final class ViewActionTypeMap extends SparseArray<MediaType> {
    ViewActionTypeMap() {
        // Each set action registers its icon, text and layout ids, so a tap on any of these parts
        // resolves to the same type.
        this.put(R.id.icon_set_call, MediaType.RINGTONE);
        this.put(R.id.text_set_call, MediaType.RINGTONE);
        this.put(R.id.layout_setting_call, MediaType.RINGTONE);

        this.put(R.id.icon_set_sms, MediaType.NOTIFICATION);
        this.put(R.id.text_set_sms, MediaType.NOTIFICATION);
        this.put(R.id.layout_setting_sms, MediaType.NOTIFICATION);

        this.put(R.id.icon_set_alarm, MediaType.ALARM);
        this.put(R.id.text_set_alarm, MediaType.ALARM);
        this.put(R.id.layout_setting_alarm, MediaType.ALARM);

        this.put(R.id.icon_set_contact, MediaType.CONTACT_RINGTONE);
        this.put(R.id.text_set_contact, MediaType.CONTACT_RINGTONE);
        this.put(R.id.layout_setting_contact, MediaType.CONTACT_RINGTONE);

        // Download and favorite register only their icon and text ids; get returns null for any id
        // not put here.
        this.put(R.id.icon_download, MediaType.DOWNLOAD);
        this.put(R.id.text_download, MediaType.DOWNLOAD);

        this.put(R.id.icon_favorite, MediaType.FAVORITE);
        this.put(R.id.text_favorite, MediaType.FAVORITE);
    }
}
