/*
 * Shows the first cached account (avatar, id, nickname and the app names linked to it) and lets
 * the user authorize with it or switch to the account list. onAttach keeps the host
 * QxAuthorizeActivity and onCreateView builds an AccountPageLayout. onActivityCreated then reads
 * the listener id, picks the account and wires the click listeners. Tapping the subtitle sends the
 * account's tokens to AuthorizeService. On success the returned account info goes to
 * AuthorizationManager under the listener id and the activity finishes; error code -1001 drops the
 * account from the cache and either finishes or replaces this screen with AccountListFragment.
 */
package com.bravovio.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;

import com.bravovio.account.model.ApiUsersAuthorizationResult;
import com.bravovio.account.view.AccountPageLayout;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import java.util.List;

public class AccountDetailFragment extends Fragment {

    /**
     * Built in onCreateView and used from onActivityCreated, so onCreateView must have run before
     * any of the wiring below.
     */
    private AccountPageLayout view;
    /**
     * Stays null when the cache is empty; the authorize click then returns without doing anything.
     */
    private QxAccount selectedAccount;
    private List<String> appNames;
    /**
     * Set in onAttach and cleared in onDetach, so a null value tells late callbacks that the
     * fragment has left its host.
     */
    private QxAuthorizeActivity activity;
    private List<QxAccount> accounts;
    /**
     * Key under which AuthorizationManager holds the caller's listener; it stays 0 when the
     * fragment has no arguments.
     */
    private int listenerId;
    /**
     * AuthorizeService onClick
     */
    private View.OnClickListener authorizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedAccount == null) {
                return;
            }

            activity.showDialogIfNeeded(1);
            AuthorizeService.authorize(activity, selectedAccount.tokens, new ResultListener() {

                @Override
                public void onResult(ResponseData responseData) {

                    // The authorization result can arrive after onDetach has nulled the activity;
                    // returning here avoids touching a detached host.
                    if (activity == null) {
                        return;
                    }

                    activity.dismissDialog();

                    // The do/while(false) lets a missing or wrongly typed response break out to
                    // the generic failure toast, while every parsed result returns at the end of
                    // the block.
                    do {
                        if (responseData == null || !(responseData.data instanceof ApiUsersAuthorizationResult)) {
                            break;
                        }
                        ApiUsersAuthorizationResult result = (ApiUsersAuthorizationResult) responseData.data;
                        if ("success".equals(result.status) && result.accountInfo != null) {
                            AuthorizationManager.notifyCallback(listenerId, result.accountInfo);
                            if (activity != null) {
                                activity.finish();
                            }
                        } else {
                            if (!TextUtils.isEmpty(result.message)) {
                                Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show();
                            }
                            // Only -1001 changes the cache; any other error just shows its message
                            // and leaves this screen as it is.
                            if (result.errorCode == -1001) {
                                // authorization failed, remove the account from cache
                                AuthorizationManager.removeFromCache(activity, selectedAccount);

                                // Reloaded after the removal so the emptiness check sees the list
                                // without the failed account.
                                accounts = AuthorizationManager.getCachedApps();
                                if (accounts == null || accounts.size() < 1) {
                                    AuthorizationManager.finishCallback(listenerId);
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                } else {
                                    Fragment fragment = new AccountListFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("extra_listener_id", listenerId);
                                    fragment.setArguments(bundle);
                                    // Unlike the footer path, no back-stack entry is added, so the
                                    // list replaces this screen outright.
                                    activity.showFragment(fragment);
                                }
                            }
                        }
                        return;
                    } while (false);
                    // fail
                    Toast.makeText(activity, AccountStrings.authorizeFailed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
    /**
     * Footer onClick, shows the account list
     */
    private View.OnClickListener addAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = new AccountListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("extra_listener_id", listenerId);
            fragment.setArguments(bundle);
            // Added with a back stack, so Back returns to this detail screen.
            activity.showFragmentWithBackStack(fragment);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            listenerId = args.getInt("extra_listener_id");
        }

        view.footerView.setOnClickListener(addAppClickListener);

        accounts = AuthorizationManager.getCachedApps();
        if (accounts != null && !accounts.isEmpty()) {
            selectedAccount = AuthorizationManager.getCachedApps().get(0);
        }

        if (selectedAccount != null) {
            appNames = selectedAccount.appNames;
            ImageLoader.display(selectedAccount.imageUrl, view.headerLayout.avatar, AccountDrawables.defaultAvatar);
            view.headerLayout.accountText.setText(getResources().getString(AccountStrings.accountIdFormat, selectedAccount.accountId));
            view.headerLayout.nameText.setText(selectedAccount.nickname);
        }

        view.subtitleView.setOnClickListener(authorizeClickListener);
        RecyclerView listView = view.listView;
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(activity));

        listView.setAdapter(new AppNameAdapter());
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The footer is hidden when the list is null or holds exactly one account; any other size,
        // including an empty list, shows it.
        if (accounts == null || accounts.size() == 1) {
            view.footerView.setVisibility(View.GONE);
        } else {
            view.footerView.setVisibility(View.VISIBLE);
        }
        view.titleView.setText(getString(AccountStrings.authorizeTitle, AuthorizationManager.getAppName(activity)));

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (QxAuthorizeActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        view = new AccountPageLayout(getActivity());
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Reads the fragment's appNames, which onActivityCreated sets once from the selected account;
     * with no account the count is 0.
     */
    private class AppNameAdapter extends RecyclerView.Adapter<AppNameViewHolder> {

        @Override
        public void onBindViewHolder(AppNameViewHolder holder, int position) {

            String name = appNames.get(position);
            // Each name is wrapped by the appNameFormat string resource before display.
            holder.nameText.setText(getResources().getString(AccountStrings.appNameFormat, name));
        }

        @Override
        public AppNameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(AccountLayouts.itemAppName, parent, false);
            return new AppNameViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return appNames == null ? 0 : appNames.size();
        }
    }

    private class AppNameViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;

        AppNameViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(AccountIds.appName);

        }
    }
}
