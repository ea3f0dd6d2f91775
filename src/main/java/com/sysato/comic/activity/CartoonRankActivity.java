package com.sysato.comic.activity;

import android.os.Bundle;

import com.book.fiction.R;
import com.sysato.comic.apps.fragments.CartoonRankFragment;

/**
 * The ranking screen, opened by truecolor.manga://ranking/&lt;rank type&gt;: one CartoonRankFragment
 * for the rank type the link names (UrlActionHandler passes it as the first param), or 0 when it
 * names none or no number.
 */
public class CartoonRankActivity extends DarkTitleBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.cartoon_rank_title);
        setContentView(R.layout.activity_cartoon_rank);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.cartoon_rank_container, CartoonRankFragment.newInstance(getRankType()))
                    .commit();
        }
    }

    private int getRankType() {
        try {
            return Integer.parseInt(getIntent().getStringExtra("intent_extra_first_param"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
