/*
 * Shows one page of posts for the forum id and sort type passed in its arguments. The ListFragment
 * base calls requestData for a refresh and requestNextPage for paging, and both forward to
 * SpecialPostsApi with the base's EventBus. PostAdapter builds a PostItemView for view type 4 and
 * attaches handlers: tapping a post opens its clickUrl through MelsaNo, and tapping a type 3 item
 * reloads the list.
 */
package com.sysato.community.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.melsano.MelsaNo;
import d.g.b.forum.SpecialPostsApi;
import app.ui.ListAdapter;
import app.ui.ListFragment;
import com.sysato.community.layout.item.PostItemView;
import com.sysato.community.models.Post;

import org.greenrobot.eventbus.EventBus;

/**
 * 帖子列表
 */
public class PostListFragment extends ListFragment<Post> {

    private int forumId;
    private String sortType;

    @Override
    protected void requestNextPage(EventBus eventBus) {
        // Passes the same forum and sort as the refresh, so further pages continue the current
        // list.
        SpecialPostsApi.loadMoreSpecialPosts(eventBus, forumId, sortType);
    }

    @Override
    protected void requestData(EventBus eventBus) {
        SpecialPostsApi.refreshSpecialPosts(eventBus, forumId, sortType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // getArguments is not null-checked, so the fragment must be created with arguments, as
        // ForumPostsTabFragment's getItem does; both fields are set before the base setup runs.
        forumId = arguments.getInt("forum_posts_activity_key");
        sortType = arguments.getString("forum_posts_activity_sort_type_key");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected ListAdapter createAdapter() {
        return new PostAdapter(getBaseActivity());
    }

    public class PostAdapter extends ListAdapter<Post> {

        public PostAdapter(Context c) {
            super(c);
        }

        @Override
        public void bindCommon(ItemHolder holder) {
            // Only type 3 items get the reload handler.
            if (holder.getItemViewType() == 3) {
                holder.itemView.setOnClickListener(addClickListener);
            }
        }

        @Override
        public ItemHolder createItemHolder(int viewType) {
            // Only view type 4 gets a holder here; for any other type this returns null.
            switch (viewType) {
                case 4:
                    return new ItemHolder(new PostItemView(context));
                default:
                    return null;
            }
        }

        @Override
        public void bindItem(ItemHolder holder, Post item) {
            PostItemView postItemView = holder.getView(PostItemView.class);
            postItemView.bindPost(item);
            // The tag carries the post to itemClickListener, which reads it back from the view.
            postItemView.setTag(item);
            postItemView.setOnClickListener(itemClickListener);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Post post = (Post) v.getTag();
            // Views with no post tag ignore the tap.
            if (post == null) {
                return;
            }
            MelsaNo.openString(getBaseActivity(), post.clickUrl);
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reloads the list through the base class.
            reloadData();
        }
    };
}
