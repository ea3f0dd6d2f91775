/*
 * Feeds a ViewPager with one EmoticonPageFragment per emoticon set, titled with the set's name.
 * setEmoticonSets replaces the list and refreshes the pager. getItem packs the set into the new
 * fragment's arguments and hands it the stored click listener.
 */
package com.bravovio.emojikeyboard.pager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;

import java.util.List;

public class EmoticonSetPagerAdapter extends FragmentStatePagerAdapter {

    private List<EmoticonSetEntity> emoticonSets;

    public void setOnEmojiClickListener(com.bravovio.emojikeyboard.fragment.EmoticonPageFragment.OnEmojiSelectedListener listener) {
        this.clickListener = listener;
    }

    /**
     * Copied into each fragment when getItem builds it, so set it before pages are created.
     * Fragments already built keep the listener they were given.
     */
    private com.bravovio.emojikeyboard.fragment.EmoticonPageFragment.OnEmojiSelectedListener clickListener;

    public EmoticonSetPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    public void setEmoticonSets(List<EmoticonSetEntity> emoticonSets) {
        this.emoticonSets = emoticonSets;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // A null list gives an empty pager.
        return emoticonSets == null ? 0 : emoticonSets.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null entry in the list yields an empty title instead of an exception.
        EmoticonSetEntity emoticonSet = emoticonSets.get(position);
        if(emoticonSet == null){
            return "";
        }
        return emoticonSet.name;
    }


    @Override
    public Fragment getItem(int position) {
        EmoticonSetEntity emoticonSet = emoticonSets.get(position);
        com.bravovio.emojikeyboard.fragment.EmoticonPageFragment setFragment = new com.bravovio.emojikeyboard.fragment.EmoticonPageFragment();
        Bundle bundle = new Bundle();
        // Same key the fragment reads back in onCreate.
        bundle.putParcelable("PageSetEntityKey",emoticonSet);
        setFragment.setArguments(bundle);
        setFragment.setOnEmojiSelectedListener(clickListener);
        return setFragment;
    }
}
