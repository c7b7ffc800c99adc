/*
 * Supplies three tabs, each an AdsBaseFragment built for one list kind: position 0 ringtones, 1
 * favorites, 2 downloads. Titles come from the given array by position, so it needs at least three
 * entries.
 */
package com.veldavia.veryfunny.ringtone;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentStatePagerAdapter;
import com.veldavia.veryfunny.ringtone.fragment.AdsBaseFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private String[] titles;

    public TabPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        // Fixed at three; it must match the cases in getItem and the number of titles.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        RingtoneUtils.ListKind k;
        switch (position) {
            case 0:
                k = RingtoneUtils.ListKind.LISTRINGTONE;
                break;
            case 1:
                k = RingtoneUtils.ListKind.FAVORITE;
                break;
            case 2:
                k = RingtoneUtils.ListKind.DOWNLOAD;
                break;
            default:
                return null;
        }
        return AdsBaseFragment.newInstance(k);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
