/*
 * Lists every cached account with a D-pad selection and an extra item beneath the list, and
 * authorizes whichever account row is clicked. Key events reach onKeyEvent once onAttach registers
 * this fragment with QxTvAuthorizeActivity; they change selectedIndex and call notifyItemChanged
 * on the old and new rows, so onBindViewHolder redraws the highlight and records the selected row
 * as selectedView. Enter or center clicks selectedView, which leads either to the account
 * authorization or to the item below the list. onViewCreated takes the view references that
 * onActivityCreated needs, and onActivityCreated creates the adapter and layout manager that the
 * key handling uses.
 */
package com.bravovio.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;

import com.bravovio.account.events.KeyEventListener;
import com.bravovio.account.model.ApiUsersAuthorizationResult;
import com.bravovio.account.util.AnimationUtils2;
import com.bravovio.account.view.AccountProfileLayout;
import com.bravovio.account.view.AccountSettingsLayout;
import com.bravovio.account.view.TvStationAuthorizeItem;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import java.util.List;

/**
 * Implements KeyEventListener so the host activity can forward D-pad and back keys to onKeyEvent.
 */
public class AuthorizeListFragment extends Fragment implements KeyEventListener {

    private QxTvAuthorizeActivity activity;
    private int listenerId;

    // -1 means the authorize item below the list is selected
    private int selectedIndex = 0;
    /**
     * The view Enter or center clicks: the highlighted account row set during binding, or
     * authorizeItem once selection moves below the list.
     */
    private View selectedView;
    private TvStationAuthorizeItem authorizeItem;
    private ImageView topArrow;
    private ImageView bottomArrow;

    /**
     * Only ACTION_DOWN is handled, and true is returned only for up and down moves that change the
     * selection; back, enter and the move onto the item below the list return false.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Moving up within the list rebinds both the old and the new row so the highlight
                // moves, then scrolls to the new row; for example, index 2 becomes 1.
                if(selectedIndex > 0){
                    adapter.notifyItemChanged(selectedIndex);
                    selectedIndex -= 1;
                    adapter.notifyItemChanged(selectedIndex);
                    layoutManager.smoothScrollToPosition(recyclerView,null, selectedIndex);
                    return true;
                }else if(selectedIndex == -1){
                    adapter.notifyItemChanged(selectedIndex);
                    selectedIndex = adapter.getItemCount() - 1;
                    adapter.notifyItemChanged(selectedIndex);
                    layoutManager.smoothScrollToPosition(recyclerView,null, selectedIndex);
                    authorizeItem.setSelected(false);
                    return true;
                }else {
                    // At row 0 the key is left unconsumed.
                    return false;
                }
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                // Moves down inside the list; the -1 check stops the item below the list from
                // wrapping to row 0.
                if(selectedIndex < adapter.getItemCount() - 1 && selectedIndex != -1){
                    adapter.notifyItemChanged(selectedIndex);
                    selectedIndex += 1;
                    adapter.notifyItemChanged(selectedIndex);
                    layoutManager.smoothScrollToPosition(recyclerView,null, selectedIndex);
                    return true;
                }else if(selectedIndex == adapter.getItemCount() - 1){
                    adapter.notifyItemChanged(selectedIndex);
                    selectedIndex = -1;
                    adapter.notifyItemChanged(selectedIndex);
                    authorizeItem.setSelected(true);
                    selectedView = authorizeItem;
                }
                break;
            }
            case KeyEvent.KEYCODE_BACK: {
                // Back closes the activity here without calling finishCallback, unlike
                // backClickListener.
                getActivity().finish();
                break;
            }
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // selectedView is set by binding or by moving down, so it stays null only until
                // one of those happens.
                if (selectedView != null) {
                    selectedView.performClick();
                }
                break;
            }
        }
        return false;
    }

    /**
     * The row tag holds the QxAccount set in onBindViewHolder, and views without one are ignored.
     * Authorizes account.tokens. On success it notifies the callback for listenerId and
     * finishes.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object object = view.getTag();
            if (!(object instanceof QxAccount)) {
                return;
            }

            // Shows the host dialog; the callback dismisses it first whenever the activity is
            // still attached.
            activity.showDialogIfNeeded(1);

            final QxAccount account = (QxAccount) object;
            AuthorizeService.authorize(activity, account.tokens, new ResultListener() {
                @Override
                public void onResult(ResponseData data) {

                    if (activity == null) {
                        return;
                    }
                    activity.dismissDialog();

                    // Any parsed result returns before the generic toast below, so that toast
                    // appears only for null data or another payload type.
                    if (data != null && data.data instanceof ApiUsersAuthorizationResult) {
                        ApiUsersAuthorizationResult result = (ApiUsersAuthorizationResult) data.data;
                        if ("success".equals(result.status) && result.accountInfo != null) {
                            AuthorizationManager.notifyCallback(listenerId, result.accountInfo);
                            if (activity != null) {
                                activity.finish();
                            }
                            return;
                        } else if (!TextUtils.isEmpty(result.message)) {
                            Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
                        }

                        // Error -1001 drops the clicked account and reloads stations; with no
                        // cached accounts left the user is told, the callback ends and the
                        // activity finishes, otherwise the list is redrawn without that account.
                        if (result.errorCode == -1001) {
                            AuthorizationManager.removeFromCache(activity, account);
                            stations = AuthorizationManager.getCachedApps();
                            if (!AuthorizationManager.hasCachedApps()) {
                                Toast.makeText(getActivity(), AccountStrings.noAccountText, Toast.LENGTH_SHORT).show();
                                AuthorizationManager.finishCallback(listenerId);
                                if (activity != null) {
                                    activity.finish();
                                }
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return;
                    }

                    Toast.makeText(getActivity(), AccountStrings.authorizeFailedText, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Backs StationAdapter; loaded in onActivityCreated and reloaded after an account is removed.
     */
    private List<QxAccount> stations;
    private StationAdapter adapter;

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Attached to the item below the list: it ends the callback through AuthorizationManager and
     * closes the activity.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AuthorizationManager.finishCallback(listenerId);
            getActivity().finish();
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            listenerId = bundle.getInt("extra_listener_id");
        }
        // The list uses recyclerView and authorizeItem, which onViewCreated took from the layout
        // before this runs.
        stations = AuthorizationManager.getCachedApps();
        adapter = new StationAdapter();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        recyclerView.setOnScrollListener(scrollListener);
        // Gives the item below the list the station icon and the addAppText label.
        authorizeItem.setContent(AccountDrawables.stationIcon, getResources().getString(AccountStrings.addAppText));
        authorizeItem.setOnClickListener(backClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (QxTvAuthorizeActivity) activity;
        // Registers this fragment so the host forwards key events to onKeyEvent.
        this.activity.setKeyEventHandler(this);
    }

    private AccountSettingsLayout settingsLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        settingsLayout = new AccountSettingsLayout(getActivity());
        return settingsLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returns early when no view exists, since focus and the key listener need the root view.
        if (getView() == null) {
            return;
        }

        // Makes the root view focusable and focused so it can receive keys; back on ACTION_UP pops
        // all fragments through the host and is consumed.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if (event.getAction() != android.view.KeyEvent.ACTION_UP || keyCode != android.view.KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                activity.popAllFragments();
                return true;
            }
        });
    }

    // Shows the arrows depending on whether more rows are above or below the visible page of three
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView_, int newState) {
            super.onScrollStateChanged(recyclerView_, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView_, int dx, int dy) {
            super.onScrolled(recyclerView_, dx, dy);
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView_.getLayoutManager();
            // Counts the rows up to the last visible one; last visible position 2 gives 3 and
            // pagesShown 1.0, while five items all visible give 5/3 on both sides, hiding the
            // bottom arrow.
            float finishCount = (float) (lm.findLastVisibleItemPosition() + 1);
            float pagesShown = finishCount / 3f;
            // The bottom arrow hides only when lm.getItemCount() equals lm.findLastVisibleItemPosition() + 1.
            if (lm.getItemCount() / 3f != pagesShown) {
                bottomArrow.setVisibility(View.VISIBLE);
            } else {
                bottomArrow.setVisibility(View.INVISIBLE);
            }
            // Hidden while lm.findLastVisibleItemPosition() + 1 is at most 3. For example, 6 gives pagesShown = 2, which shows
            // the arrow.
            if (pagesShown <= 1) {
                topArrow.setVisibility(View.INVISIBLE);
            } else {
                topArrow.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's left image serves as the top arrow and its right image as the bottom arrow.
        recyclerView = settingsLayout.listView;
        authorizeItem = settingsLayout.stationItem;
        topArrow = settingsLayout.leftImage;
        bottomArrow = settingsLayout.rightImage;
    }

    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(rect, view, parent, state);
        }
    }

    /**
     * Binds each cached account into an AccountProfileLayout row with the shared click listener.
     */
    private class StationAdapter extends RecyclerView.Adapter<StationViewHolder> {

        private Context context;

        @Override
        public void onBindViewHolder(StationViewHolder holder, int position) {
            QxAccount account = stations.get(position);
            AccountProfileLayout itemView = (AccountProfileLayout) holder.rootView;
            itemView.subtitleView.setText(account.accountId);
            itemView.nameView.setText(account.nickname);
            ImageLoader.display(account.imageUrl, itemView.avatarView, AccountDrawables.defaultAvatar);
            // The tag carries the account so itemClickListener knows which tokens to authorize.
            holder.rootView.setTag(account);
            holder.rootView.setOnClickListener(itemClickListener);
            // The row at selectedIndex turns selected, switches its text to colorSelected, plays
            // the pop-up animation and becomes selectedView; every other row gets colorUnselected
            // and shrinks back.
            if (selectedIndex == position) {
                itemView.setSelected(true);
                itemView.subtitleView.setTextColor(getResources().getColor(ColorRes.colorSelected));
                itemView.nameView.setTextColor(getResources().getColor(ColorRes.colorSelected));
                AnimationUtils2.playPopUp(context,itemView);
                selectedView = itemView;
            } else {
                itemView.setSelected(false);
                itemView.subtitleView.setTextColor(getResources().getColor(ColorRes.colorUnselected));
                itemView.nameView.setTextColor(getResources().getColor(ColorRes.colorUnselected));
                AnimationUtils2.playShrinkBack(context,itemView);
            }
        }

        @Override
        public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent's context is saved for the animation calls in onBindViewHolder;
            // RecyclerView creates a holder before binding it, so it is set by then.
            context = parent.getContext();
            AccountProfileLayout itemView = new AccountProfileLayout(activity);
            return new StationViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // A null station list yields zero rows.
            return stations == null ? 0 : stations.size();
        }
    }

    private class StationViewHolder extends RecyclerView.ViewHolder {

        View rootView;

        public StationViewHolder(AccountProfileLayout itemView) {
            super(itemView);
            rootView = itemView;
        }
    }

}
