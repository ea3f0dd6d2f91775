/*
 * Shows a comic's "also likes" cartoons as a three-column grid inside one item of the detail list.
 * The outer binder keeps the context given to its constructor and passes it into each bind.
 * RecommendHolder builds the grid and its spacing once. bind then either creates a
 * RecommendAdapter for the item's detail or reuses the current adapter with a new list.
 */
package app.detail.binder;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.models.ApiCartooncontentAlsoLikesResult;
import app.comic.detail.item.ComicDetailAlsoLikesItem;

import java.util.List;

public class DetailRecommendBinder extends com.drakeet.multitype.ItemViewBinder<ComicDetailAlsoLikesItem, DetailRecommendBinder.RecommendHolder> {

    /**
     * This context, not the row view's context, is the one handed to RecommendAdapter.
     */
    private Context context;

    public DetailRecommendBinder(final Context context){
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecommendHolder holder, @NonNull final ComicDetailAlsoLikesItem item) {
       holder.bind(context,item);
    }

    @NonNull
    @Override
    public RecommendHolder onCreateViewHolder(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup viewGroup) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_detail_recommend_item, viewGroup, false);
        return new RecommendHolder(view);
    }

    class RecommendHolder extends RecyclerView.ViewHolder {

        private RecyclerView recyclerView;
        private RecommendAdapter adapter;
        /**
         * Remembers the last bound item so the next bind can compare details. It is non-null
         * whenever adapter is, because the first bind sets both.
         */
        private ComicDetailAlsoLikesItem boundItem;

        public RecommendHolder(@NonNull final View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.detail_info_recommend_recycler);
            recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 3));
            recyclerView.setFocusableInTouchMode(false);
            // Splits the spacing by column, using the layout position modulo 3. With padding 8,
            // column 0 gets 8 left and 0 right, column 1 gets 4 and 4, and column 2 gets 0 and 8.
            // Each column loses 8 px, so cells keep equal widths, the outer edges keep 8 px and
            // the inner gaps are 4 px.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                private int padding;

                // init var
                {
                    padding = (int) itemView.getContext().getResources().getDimension(R.dimen.padding_8_size);
                }

                @Override
                public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View v, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
                    super.getItemOffsets(outRect, v, parent, state);
                    // A view without a layout position yields -1, and -1 % 3 is -1 in Java. No
                    // branch matches, so the side offsets stay as the superclass set them.
                    final int childIndex = parent.getChildLayoutPosition(v) % 3;
                    if (childIndex == 0) { // first loc
                        outRect.left = padding;
                        outRect.right = 0;
                    } else if (childIndex == 2) { // last loc
                        outRect.left = 0;
                        outRect.right = padding;
                    } else if (childIndex == 1) { // middle loc
                        outRect.left = padding / 2;
                        // Integer division means an odd padding such as 9 gives 4 and 4 here.
                        outRect.right = padding / 2;
                    }
                    outRect.top = 0;
                    outRect.bottom = padding;
                }

            });
        }

        private void bind(final Context context,final ComicDetailAlsoLikesItem item) {
            final List<ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult> items = item.alsoLikes;
            // The adapter is rebuilt when the bound detail changes. Otherwise later binds only
            // swap the list.
            if (adapter == null || boundItem.detail != item.detail) {
                adapter = new RecommendAdapter(context,item.detail);
                recyclerView.setAdapter(adapter);
            }
            boundItem = item;
            adapter.setRecommends(items);
        }
    }


}
