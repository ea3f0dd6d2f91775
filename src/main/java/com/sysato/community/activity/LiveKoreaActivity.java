/*
 * Shows the Korea live page as a single fragment under a fixed title.
 */
package com.sysato.community.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.ui.SingleFragmentActivity;
import com.book.fiction.R;
import com.sysato.community.fragment.LiveKoreaFragment;

public class LiveKoreaActivity extends SingleFragmentActivity {

    private LiveKoreaFragment koreaFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showTitleResId(R.string.community_korea_live);

        // The fragment is made only on a fresh start; after recreation from saved state none is
        // created and koreaFragment stays null.
        if (savedInstanceState == null) {
            koreaFragment = new LiveKoreaFragment();
            showFragment(koreaFragment);
        }
    }
}
