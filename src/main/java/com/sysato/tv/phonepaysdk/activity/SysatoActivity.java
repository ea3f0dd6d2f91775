/*
 * Shows one fragment, chosen by the "auto_action" extra, in a full-screen FrameLayout built in
 * code, and passes it the whole extras bundle as arguments. Key events and activity results are
 * then routed to whichever fragment sits in that container.
 */
package com.sysato.tv.phonepaysdk.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sysato.tv.phonepaysdk.fragment.ActionFragment;
import com.sysato.tv.phonepaysdk.fragment.BaseFragment;
import com.sysato.tv.phonepaysdk.util.ViewIdGenerator;

public class SysatoActivity extends Activity {

    /**
     * Generated id of the root layout, used both to add the fragment and to find it again for key
     * and result routing.
     */
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(getApplicationContext());
        root.setId(ViewIdGenerator.generateViewId());
        containerId = root.getId();
        setContentView(root);

        Bundle bundle = getIntent().getExtras();
        // The extras must exist and hold an Integer under "auto_action"; a missing bundle or key
        // throws NullPointerException when it is read or unboxed.
        BaseFragment fragment = createFragment((Integer)bundle.get("auto_action"));

        if(fragment != null){
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            fragment.setArguments(bundle);
            transaction.replace(containerId, fragment);
            transaction.commit();
        }
    }

    /**
     * Only action 3 maps to a fragment; any other value returns null and the container stays
     * empty.
     */
    private BaseFragment createFragment(int autoAction){
        BaseFragment fragment = null;

        if(3 == autoAction){
            fragment = new ActionFragment();
        }

        return fragment;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(containerId);
        if(fragment != null){
            // The fragment sees each key first, and only an unconsumed event goes on to the
            // default dispatch.
            boolean consumed = fragment.handleKeyEvent(event);
            if(consumed){
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(containerId);
        if(fragment != null){
            // Results go only to the hosted fragment; super is not called.
            fragment.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
