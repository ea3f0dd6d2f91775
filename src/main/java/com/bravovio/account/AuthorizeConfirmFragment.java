/*
 * Shows the first cached account with its avatar, id, nickname and app names, and authorizes that
 * account's tokens when the confirm button is clicked. onAttach keeps the host activity,
 * onCreateView builds the AccountMainLayout, and onActivityCreated then reads the listener id,
 * picks the account and wires every view, so it depends on both earlier steps. The authorize
 * callback either notifies AuthorizationManager with the returned account info and finishes, or,
 * on error code -1001, drops the account from the cache and moves to AuthorizeListFragment or ends
 * the callback. onDetach clears the activity so a late result is ignored.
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
import com.bravovio.account.view.AccountMainLayout;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import java.util.List;

/**
 * Confirm screen for the first cached account. It shows the account's appNames, and confirm
 * authorizes its tokens. The left item opens the station list and the right item cancels.
 */
public class AuthorizeConfirmFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the authorize callback checks it for null so a
     * response arriving after detach changes nothing.
     */
    private QxTvAuthorizeActivity activity;

    /**
     * Index 0 of AuthorizationManager.getCachedApps(), chosen in onActivityCreated; it stays null
     * when the cache is null or empty, and then confirm returns without a request.
     */
    private QxAccount selectedStation;
    /**
     * Backs NameAdapter; when null the adapter reports zero rows instead of failing.
     */
    private List<String> names;
    /**
     * Read from the arguments under "extra_listener_id", left at 0 when there are no arguments,
     * and handed to every AuthorizationManager call and to each AuthorizeListFragment created
     * here.
     */
    private int listenerId;

    private List<QxAccount> stations;

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (selectedStation == null) {
                return;
            }

            // Shows the host's dialog before the request; the callback dismisses it as soon as it
            // runs with the activity still attached.
            activity.showDialogIfNeeded(1);

            AuthorizeService.authorize(activity, selectedStation.tokens, new ResultListener() {
                @Override
                public void onResult(ResponseData data) {

                    if (activity == null) {
                        return;
                    }

                    activity.dismissDialog();

                    // Only an ApiUsersAuthorizationResult payload is examined; null data or any
                    // other payload type falls to the generic failure toast.
                    if (data != null && data.data instanceof ApiUsersAuthorizationResult) {
                        ApiUsersAuthorizationResult result = (ApiUsersAuthorizationResult) data.data;
                        // Success needs status exactly "success" and a non-null accountInfo; the
                        // return skips the error handling below.
                        if ("success".equals(result.status) && result.accountInfo != null) {
                            AuthorizationManager.notifyCallback(listenerId, result.accountInfo);
                            if (activity != null) {
                                activity.finish();
                            }
                            return;
                        } else if (!TextUtils.isEmpty(result.message)) {
                            Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show();
                        }

                        // For any error code other than -1001 the screen stays open after the
                        // toast. With -1001 the account is removed and the cache re-read: for
                        // example, two cached accounts leave one, so the list opens; one cached
                        // account leaves none, so the callback ends and the activity finishes.
                        if (result.errorCode == -1001) {
                            AuthorizationManager.removeFromCache(activity, selectedStation);
                            stations = AuthorizationManager.getCachedApps();
                            if (stations != null && stations.size() >= 1) {
                                Fragment fragment = new AuthorizeListFragment();
                                Bundle args = new Bundle();
                                args.putInt("extra_listener_id", listenerId);
                                fragment.setArguments(args);
                                // Uses showFragment, whereas the left item opens the same list
                                // through showFragmentWithBackStack.
                                activity.showFragment(fragment);
                            } else {
                                AuthorizationManager.finishCallback(listenerId);
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(activity, AccountStrings.authorizeFailedText, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Opens the account list with the same listener id so the chosen account reports to the same
     * callback.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Fragment fragment = new AuthorizeListFragment();
            Bundle args = new Bundle();
            args.putInt("extra_listener_id", listenerId);
            fragment.setArguments(args);
            activity.showFragmentWithBackStack(fragment);
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ends the callback through AuthorizationManager before closing, so the caller hears
            // that no account was chosen.
            AuthorizationManager.finishCallback(listenerId);
            getActivity().finish();
        }
    };
    /**
     * Created in onCreateView; onActivityCreated reads its child views, so it must run after the
     * view exists.
     */
    private AccountMainLayout layout;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            listenerId = bundle.getInt("extra_listener_id");
        }
        layout.leftStationItem.setOnClickListener(addClickListener);
        stations = AuthorizationManager.getCachedApps();
        if (stations != null && !stations.isEmpty()) {
            selectedStation = AuthorizationManager.getCachedApps().get(0);
        }
        if (selectedStation != null) {
            names = selectedStation.appNames;
            // Loads the avatar from imageUrl, passing defaultAvatar as the fallback image.
            ImageLoader.display(selectedStation.imageUrl, layout.avatarView, AccountDrawables.defaultAvatar);
            // Fills titleFormat with the account id.
            layout.subtitleView.setText(getResources().getString(AccountStrings.titleFormat, selectedStation.accountId));
            layout.nameView.setText(selectedStation.nickname);
        }
        layout.buttonView.setOnClickListener(confirmClickListener);
        RecyclerView rv = layout.listLayout.recyclerView;
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(new NameAdapter());
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The station-list item is hidden for a null list or exactly one account; with two or
        // more, for example, it is visible so another account can be picked.
        if (stations == null || stations.size() == 1) {
            layout.leftStationItem.setVisibility(View.GONE);
        } else {
            layout.leftStationItem.setVisibility(View.VISIBLE);
        }
        // Fills subtitleFormat with the name from AuthorizationManager.getAppName.
        layout.listLayout.textView.setText(getString(AccountStrings.subtitleFormat,AuthorizationManager.getAppName(activity)));
        layout.rightStationItem.setOnClickListener(cancelClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a QxTvAuthorizeActivity makes this cast throw ClassCastException.
        this.activity = (QxTvAuthorizeActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = new AccountMainLayout(getActivity());
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * One row per app name, each formatted through appNameFormat.
     */
    private class NameAdapter extends RecyclerView.Adapter<TitleViewHolder> {

        @Override
        public void onBindViewHolder(TitleViewHolder holder, int position) {
            String name = names.get(position);
            holder.titleView.setText(getResources().getString(AccountStrings.appNameFormat, name));
        }

        @Override
        public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(AccountLayouts.nameItem, parent, false);
            return new TitleViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return names == null ? 0 : names.size();
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        TitleViewHolder(View itemView) {
            super(itemView);
            // Looks up the title text view inside the nameItem layout by AccountIds.titleId.
            titleView = (TextView) itemView.findViewById(AccountIds.titleId);
        }
    }

}
