/*
 * Keeps a banner ad in step with the activity lifecycle. Each resume runs refreshAds, which finds
 * the ad containers on first use, hides the outer one, and loads a new request only when
 * connected; pause pauses the ad and destroy tears it down. The flag stops the listener from being
 * attached more than once until destroyAds resets it.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;

import com.bluesky.veryfunny.ringtone.R;
import com.google.android.gms.ads.AdView;

public abstract class AdActivity extends BasePermissionActivity {
	protected AdView adView = null;
	protected View adsLayout = null;
	protected View addLayout = null;
	protected boolean adListenerAttached = false;

	private void loadAds() {
		if (adsLayout != null) {
			adView = adsLayout.findViewById(R.id.ad_detail);
			if (!adListenerAttached) {
				adListenerAttached = true;
				adView.setAdListener(new AdViewListener(this));
			}
			adView.loadAd(InterstitialManager.buildAdRequest());
		}
	}

	public void destroyAds() {
		adListenerAttached = false;
		if (adView != null) adView.destroy();
		if (addLayout != null)
			addLayout.setVisibility(View.INVISIBLE);
	}

	public void refreshAds() {
		if (addLayout == null)
			findAdViews();
		// Offline leaves the container GONE; when connected it switches to INVISIBLE while the ad
		// loads.
		addLayout.setVisibility(View.GONE);
		if (NetworkUtils.isConnected(this)) {
			addLayout.setVisibility(View.INVISIBLE);
			loadAds();
		}
	}

	@Override
	public void onDestroy() {
		destroyAds();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAds();
	}

	protected void findAdViews() {
		addLayout = findViewById(R.id.layout_add);
		adsLayout = findViewById(R.id.layout_gms_ads);
	}
}
