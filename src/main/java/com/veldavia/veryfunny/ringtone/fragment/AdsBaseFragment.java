/*
 * Base for the ringtone list tabs. In onCreateView it inflates the subclass layout through
 * getRootView, finds the ad containers and collection views, registers on the EventBus, restores
 * the tab from the arguments and then calls processCreateView. Each onResume asks for a banner ad
 * again, and the ad area stays hidden until a load succeeds. onPause pauses the ad and the shared
 * ringtone player, and the destroy callbacks release the ad and clear the listener flag.
 * Subclasses reach the hosting activity through getBaseActivity and toggle the collection strip
 * through showOrHideCollection.
 */
package com.veldavia.veryfunny.ringtone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bluesky.veryfunny.ringtone.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.veldavia.veryfunny.ringtone.BasePermissionActivity;
import com.veldavia.veryfunny.ringtone.InterstitialManager;
import com.veldavia.veryfunny.ringtone.MainApplication;
import com.veldavia.veryfunny.ringtone.NetworkUtils;
import com.veldavia.veryfunny.ringtone.RingtoneUtils;
import com.veldavia.veryfunny.ringtone.RingtonePlayer;

import org.greenrobot.eventbus.EventBus;

public abstract class AdsBaseFragment extends Fragment {
    protected AdView mAdView = null;
    protected View mLayoutAdmob = null;
    protected View mLayoutAdd = null;
    protected RecyclerView rvCollection;
    private View nameCollection;
    protected static final String TAB_POSITION = "tab_position";
    /**
     * The list kind picks the subclass: DOWNLOAD and FAVORITE build a ListUserFragment, and
     * LISTRINGTONE builds a ListRingtoneFragment. The kind's name is copied into tabName.
     */
    public static Fragment newInstance(RingtoneUtils.ListKind listKind) {
        Bundle args = new Bundle();
        AdsBaseFragment fragment = null;
        if (listKind ==  RingtoneUtils.ListKind.DOWNLOAD || listKind == RingtoneUtils.ListKind.FAVORITE)
            fragment = new ListUserFragment();
        else if (listKind == RingtoneUtils.ListKind.LISTRINGTONE) {
             fragment= new ListRingtoneFragment();
        }
        // Only the enum ordinal is stored. onCreateView turns it back with values()[ordinal], so
        // reordering the ListKind constants changes which tab saved arguments restore to.
        args.putInt(TAB_POSITION, listKind.ordinal());
        fragment.setArguments(args);
        fragment.tabName =  listKind.name();
        return fragment;
    }


    protected RingtoneUtils.ListKind tab;
    protected String tabName = "";
    /**
     * Makes sure the AdListener is attached once per view lifetime. onDestroyView and onDestroy
     * reset it so that the AdView of a recreated view gets a listener again.
     */
    protected boolean isAddAdmob = false;
    protected EventBus bus = EventBus.getDefault();

    protected BasePermissionActivity getBaseActivity() {
        return (BasePermissionActivity) getActivity();
    }


    /**
     * When the fragment is detached, this returns the application context instead of null, so
     * callers that run late still get a usable Context.
     */
    @Override
    public Context getContext() {
        Context context = super.getContext();
        if (context == null) {
            context = MainApplication.getInstance().getApplicationContext();
        }
        return context;
    }

    /**
     * The ad area is hidden first, so nothing shows until an ad has loaded. An ad is requested
     * only when a network is available, and nothing happens at all if the layout has no ad
     * container.
     */
    protected void initAdsRequest() {
        if (mLayoutAdd != null) {
            mLayoutAdd.setVisibility(View.GONE);
            if (NetworkUtils.isNetworkAvailable(getActivity()))
                initAdViewAdmob();
        }
    }

    /**
     * The AdView is looked up again and a new request is loaded on every resume, but the listener
     * is set only while isAddAdmob is false.
     */
    private void initAdViewAdmob() {
        if (mLayoutAdmob != null) {
            mAdView = mLayoutAdmob.findViewById(R.id.ad_detail);
            if (!isAddAdmob){
                isAddAdmob = true;
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(final int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Both containers become visible only after a successful load. A failure
                        // leaves them hidden from initAdsRequest.
                        mLayoutAdd.setVisibility(View.VISIBLE);
                        mLayoutAdmob.setVisibility(View.VISIBLE);
                    }
                });
            }
            mAdView.loadAd(InterstitialManager.buildAdRequest());
        }
    }

    private void initAds(View view) {
        mLayoutAdd = view.findViewById(R.id.layout_add);
        mLayoutAdmob = view.findViewById(R.id.layout_gms_ads);
    }

    protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

    /**
     * Any exception during setup is logged and the inflated root is still returned, so a broken
     * lookup leaves a partly wired view instead of a crash.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getRootView(inflater, container);
        try {
            initAds(rootView);
            rvCollection = rootView.findViewById(R.id.rvCollection);
            nameCollection = rootView.findViewById(R.id.name_collection);
            // This registration is paired with the unregister in onDestroy, so subclass @Subscribe
            // methods receive events for the whole fragment lifetime.
            bus.register(this);
            if (getArguments() != null) {
                // With no stored position, 0 selects the first ListKind constant.
                int which = getArguments().getInt(TAB_POSITION, 0);
                tab = RingtoneUtils.ListKind.values()[which];
            }
            processCreateView(rootView);
     } catch (Exception e) {
            RingtoneUtils.logError(e, "Error: ");
        }
        return rootView;
    }

    protected abstract void processCreateView(View rootView);

    @Override
    public void onDestroy() {
        bus.unregister(this);
        isAddAdmob = false;
        if (mAdView!= null) mAdView.destroy();
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        isAddAdmob = false;
        if (mAdView!= null) mAdView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pause the AdView.
        if (mAdView != null) mAdView.pause();
        super.onPause();
        // The shared player is paused together with the ad, so playback stops when the tab leaves
        // the screen.
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        initAdsRequest();
    }

    /**
     * The list and its title share one visibility, and the call does nothing until rvCollection
     * has been found.
     */
    protected void showOrHideCollection(boolean show) {
        if (rvCollection != null) {
            int visibility = show ? View.VISIBLE : View.GONE;
            rvCollection.setVisibility(visibility);
            nameCollection.setVisibility(visibility);
        }
    }


    @Override
    public String toString() {
        // Returns -1 as the position when no tab position was stored.
        return super.toString() + " position: " + getArguments().getInt(TAB_POSITION, -1);
    }
}
