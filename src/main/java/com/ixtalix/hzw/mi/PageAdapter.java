/*
 * Supplies the two agreement pages to a ViewPager: position 0 is built from the "protocol" list
 * and position 1 from the "privacy" list, each as a PrivacyFragment. Each fragment is built once
 * and cached by position, so repeated getItem calls return the same instance.
 */
package com.ixtalix.hzw.mi;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PageAdapter extends FragmentPagerAdapter {

    /**
     * The page count given by the caller; PolicyActivity passes its tab count, which is 2.
     */
    private int mCount;
    private HashMap<Integer, Fragment> mFragmentHashMap = new HashMap<>();
    private Map<String, ArrayList<String>> mContent = new HashMap<>();

    public PageAdapter(FragmentManager fm, int count, Map<String, ArrayList<String>> content) {
        super(fm);
        this.mCount = count;
        this.mContent = content;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Looks in the cache first. Only positions 0 and 1 build a fragment, and the result is stored
     * under its position.
     */
    private Fragment createFragment(int position){
        Fragment fg = mFragmentHashMap.get(position);
        if (fg == null){
            switch (position){
                case 0:
                    fg = PrivacyFragment.newInstance(mContent.get("protocol"));
                    break;
                case 1:
                    fg = PrivacyFragment.newInstance(mContent.get("privacy"));
                    break;
            }
            mFragmentHashMap.put(position, fg);
        }
        return fg;
    }
}
