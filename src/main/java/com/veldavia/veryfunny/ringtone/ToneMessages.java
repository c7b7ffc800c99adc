/*
 * Pairs a success and an error string resource for each tone result; MediaType reads them through
 * getSuccessRes and getErrorRes.
 */
package com.veldavia.veryfunny.ringtone;

import com.bluesky.veryfunny.ringtone.R;

public enum ToneMessages {
	RINGTONE(R.string.default_ringtone_success,
			R.string.default_ringtone_error),
	NOTIFICATION(R.string.default_notification_success,
			R.string.default_notification_error),
	ALARM(R.string.default_alarm_success,
			R.string.default_alarm_error),
	DOWNLOAD(R.string.download_success,
			R.string.download_error),
	/**
	 * FAVORITE keeps the unfavorite message in its error slot, so the error getter returns that
	 * string.
	 */
	FAVORITE(R.string.favorite_success,
			R.string.unfavorite_success),
	;

	ToneMessages(int successRes, int errorRes) {
		this.successRes = successRes;
		this.errorRes = errorRes;
	}

	private int successRes = 0;
	private int errorRes = 0;

	public int getErrorRes() {
		return errorRes;
	}

	public int getSuccessRes() {
		return successRes;
	}
}
