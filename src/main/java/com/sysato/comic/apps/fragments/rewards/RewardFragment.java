/*
 * Shows a three-column grid of rewards for one comic and reward type, and reports the user's count
 * and end time from the loaded list to a RewardListener. loadRewardList marks the adapter as
 * loading and asks HttpApi for the list, passing the fragment's eventBus. The answer comes back on
 * the main thread as a RewardListResult or a RequestError event. The last successful result is
 * kept, so addRewardCount can change the count locally and the values can be sent again whenever
 * the fragment becomes visible to the user.
 */
package com.sysato.comic.apps.fragments.rewards;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sysato.comic.apps.fragments.BaseFragment;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.reward.RewardListResult;
import com.bravovio.web.RequestError;

import app.adapter.RewardListAdapter;
import app.config.ErrorCodes;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RewardFragment extends BaseFragment {

    private RecyclerView listView;
    private RewardListAdapter adapter;

    private int cartoonId;
    private int rewardType;

    public interface RewardListener {
        void onRewardSelected(String endTime);
        void onCountChanged(int rewardCount);
    }

    private RewardListener listener;

    public void setRewardListener(RewardListener listener)
    {
        this.listener = listener;
    }

    /**
     * The type and comic id are stored under the keys read back in onActivityCreated.
     */
    public static RewardFragment newInstance(int type, int cartoonId) {
        Bundle args = new Bundle();
        args.putInt("reward_type_id", type);
        args.putInt("reward_cartoon_id", cartoonId);
        RewardFragment reward = new RewardFragment();
        reward.setArguments(args);
        return reward;
    }

    /**
     * Must run only after onActivityCreated has created the adapter.
     */
    public void refresh() {
        loadRewardList();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            rewardType = bundle.getInt("reward_type_id", 0);
            cartoonId = bundle.getInt("reward_cartoon_id", 0);
        }

        // Three spans per row; spanLookup decides how many of them each position takes.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setSpanSizeLookup(spanLookup);

        // listView was built in onCreateView, which the lifecycle runs before this method.
        listView.setLayoutManager(layoutManager);
        adapter = new RewardListAdapter(getContext());
        adapter.setRetryClickListener(retryClickListener);

        listView.setAdapter(adapter);

        loadRewardList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The subscription lasts from attach to detach, matching the unregister in onDetach.
        registerEventBus();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        listView = new RecyclerView(getContext());
        return listView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRewardListDataEvent(RewardListResult result) {
        Bundle extras = result.extras;
        // Bundle.getInt returns 0 when the key is absent, so a result without a type counts as
        // type 0 and is accepted only where rewardType is 0.
        int type = extras.getInt("type");
        if (type != rewardType)
            return;

        if (result.isSuccess()) {
            adapter.setRewards(result.data);
            // Saved only on success, so a failed reload keeps the previous count and end time.
            rewardResult = result;

            // Listener updates go out only while this page is visible; otherwise
            // setUserVisibleHint sends them when it becomes visible.
            if (getUserVisibleHint() && listener != null && rewardResult != null)
            {
                listener.onCountChanged(rewardResult.userRice);
                listener.onRewardSelected(rewardResult.endTime);
            }

        } else {
            // State 4 marks a failed load here and in onRequestError; a retry click calls
            // loadRewardList, which sets state 2 again.
            adapter.setState(4);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        if (error.code == ErrorCodes.REWARD_LIST) {
            adapter.setState(4);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private RewardListResult rewardResult;
    public void addRewardCount(int count)
    {
        if (rewardResult != null) {
            // Example: userRice 10 plus a count of 5 gives 15, reported at once if the page is
            // visible. Before the first successful load there is nothing to adjust and the call
            // does nothing.
            rewardResult.userRice += count;

            if (getUserVisibleHint() && listener != null) {
                listener.onCountChanged(rewardResult.userRice);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && listener != null && rewardResult != null)
        {
            listener.onCountChanged(rewardResult.userRice);
            listener.onRewardSelected(rewardResult.endTime);
        }
    }

    // the first three items share a row while the adapter is in state 0, everything else spans the full width
    private GridLayoutManager.SpanSizeLookup spanLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Before the adapter exists, every position spans the full row.
            if (adapter == null)
                return 3;
            int state = adapter.getState();
            if (state == 0 && (position == 0 || position == 1 || position == 2))
                return 1;
            return 3;
        }
    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadRewardList();
        }
    };

    private void loadRewardList() {
        // The adapter shows state 2 from before the request until a result or error event replaces
        // it.
        adapter.setState(2);
        HttpApi.fetchRewardList(cartoonId, rewardType, eventBus);
    }
}
