/*
 * Lists every cached account below a title row and authorizes with whichever account the user
 * taps. onViewCreated finds the RecyclerView, and onActivityCreated loads the cached accounts and
 * attaches AccountAdapter. In the adapter, position 0 is the title and each later position p maps
 * to accounts.get(p - 1). A tap reads the QxAccount stored as the row's tag and sends its tokens
 * to AuthorizeService. Success hands the account info to AuthorizationManager and finishes; error
 * -1001 removes that account and either finishes when none remain or redraws the list. While
 * resumed, releasing Back pops all fragments of the host activity.
 */
package com.bravovio.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;

import com.bravovio.account.model.ApiUsersAuthorizationResult;
import com.bravovio.account.view.AccountTagLayout;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;
import com.zhy.view.flowlayout.FlowLayout2;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AccountListFragment extends Fragment {

    /**
     * Assigned in onViewCreated, which runs before onActivityCreated sets its adapter.
     */
    private RecyclerView recyclerView;
    private AccountAdapter adapter;
    private QxAuthorizeActivity activity;
    /**
     * Read directly by the adapter; it is reassigned after a removal so that notifyDataSetChanged
     * draws the new list.
     */
    private List<QxAccount> accounts;
    private int listenerId;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Object tag = v.getTag();
            // Only account rows get a QxAccount tag, set in onBindViewHolder.
            if (!(tag instanceof QxAccount)) {
                return;
            }

            activity.showDialogIfNeeded(1);
            // Final so the result callback can remove this same account from the cache.
            final QxAccount app = (QxAccount) tag;
            AuthorizeService.authorize(activity, app.tokens, new ResultListener() {
                @Override
                public void onResult(ResponseData responseData) {

                    // The result may arrive after onDetach; with no host there is nothing to
                    // update.
                    if (activity == null) {
                        return;
                    }
                    activity.dismissDialog();

                    // Same pattern as the detail screen: malformed responses break to the failure
                    // toast, and every parsed result returns inside.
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
                                Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
                            }
                            if (result.errorCode == -1001) {
                                // 授权失败，从缓存中移除出错应用
                                AuthorizationManager.removeFromCache(activity, app);

                                accounts = AuthorizationManager.getCachedApps();
                                // Asks AuthorizationManager directly whether any accounts remain;
                                // when none do, the caller's callback is finished and the activity
                                // closes.
                                if (!AuthorizationManager.hasCachedApps()) {
                                    Toast.makeText(getActivity(), AccountStrings.noAccountAvailable, Toast.LENGTH_SHORT).show();
                                    AuthorizationManager.finishCallback(listenerId);
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                } else {
                                    // Redraws from the reloaded accounts list; getItemCount now
                                    // reflects the smaller size.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return;
                    } while (false);

                    Toast.makeText(getActivity(), AccountStrings.authorizeFailed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            listenerId = args.getInt("extra_listener_id");
        }

        // Loaded before the adapter is created so the first layout pass already counts the
        // accounts.
        accounts = AuthorizationManager.getCachedApps();
        adapter = new AccountAdapter();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (QxAuthorizeActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(AccountLayouts.fragmentAccountList, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // The root view must be focusable in touch mode and hold focus, or the key listener never
        // receives the Back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting only on ACTION_UP runs the pop once per press, and returning true keeps
                // the activity's own Back handling from also running.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.popAllFragments();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(AccountIds.recyclerView);
    }

    private class AccountAdapter extends RecyclerView.Adapter<AccountViewHolder> {

        /**
         * Refreshed on every onCreateViewHolder from the parent, so it is only set once a holder
         * has been created.
         */
        private Context context;

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {

            // Only account rows (type 2) need binding; the title row's content comes entirely from
            // its layout.
            switch (holder.getItemViewType()) {
                case 2: {
                    // The title occupies position 0, so position 1 binds accounts.get(0), position
                    // 2 binds accounts.get(1), and so on.
                    QxAccount qxAccount = accounts.get(position - 1);
                    // Shows the id with the nickname in brackets, as "id(nickname)".
                    holder.nameText.setText(qxAccount.accountId + "(" + qxAccount.nickname + ")");
                    ImageLoader.display(qxAccount.imageUrl, holder.avatar, AccountDrawables.defaultAvatar);

                    // A fresh TagAdapter per bind renders each of the account's app icons as an
                    // ImageView inflated from itemAppIcon.
                    holder.tagLayout.setAdapter(new TagAdapter<Drawable>(qxAccount.appIcons) {
                        @Override
                        public View getView(FlowLayout2 parent, int position, Drawable drawable) {
                            ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext()).inflate(AccountLayouts.itemAppIcon, parent, false);
                            imageView.setImageDrawable(drawable);
                            return imageView;
                        }
                    });

                    // The tag is what itemClickListener reads back to know which account was
                    // tapped.
                    holder.itemView.setTag(qxAccount);
                    holder.itemView.setOnClickListener(itemClickListener);
                    break;
                }

                default:
                    break;
            }

        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            context = parent.getContext();
            View view = null;
            AccountViewHolder viewHolder = null;

            // Handles the two view types getItemViewType returns: 5 for the title and 2 for an
            // account row.
            switch (viewType) {
                case 5:

                    view = LayoutInflater.from(context).inflate(AccountLayouts.itemAccountTitle, parent, false);
                    viewHolder = new AccountViewHolder(view);
                    break;

                case 2:

                    // This constructor takes the avatar, title and tag flow views from the
                    // AccountTagLayout.
                    return new AccountViewHolder(new AccountTagLayout(context));

            }

            return viewHolder;
        }

        @Override
        public int getItemCount() {

            // One extra item for the title row, so a null or empty list still yields a count of 1.
            return (accounts == null ? 0 : accounts.size()) + 1;
        }

        // position 0 is the title row, the rest are accounts
        @Override
        public int getItemViewType(int position) {

            if (position == 0) {
                return 5;
            } else {
                return 2;
            }
        }
    }

    private class AccountViewHolder extends RecyclerView.ViewHolder {

        /**
         * These stay null for the title holder, which is built through the plain View constructor.
         */
        CircleImageView avatar;
        TextView nameText;
        TagFlowLayout tagLayout;

        public AccountViewHolder(AccountTagLayout layout) {
            super(layout);

            this.avatar = layout.avatar;
            this.nameText = layout.title;
            this.tagLayout = layout.tagFlow;
        }

        public AccountViewHolder(View itemView) {
            super(itemView);
        }
    }
}
