/*
 * Shows a comic detail's recommended cartoons as a horizontal, snapping row of cards inside one
 * item of a MultiType list. The outer binder inflates the row and hands each item to its holder.
 * The holder builds its inner RecyclerView, adapter and RecommendCardBinder once, in its
 * constructor. Each bind passes the item's detail to that card binder, then replaces and refreshes
 * the inner list, so cards are drawn with the detail of the item bound last.
 */
package app.detail.binder;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.models.ApiCartoonsRecommendResult;
import app.comic.detail.item.ComicDetailRecommendItem;

import java.util.ArrayList;
import java.util.List;

public class DetailCartoonBinder extends com.drakeet.multitype.ItemViewBinder<ComicDetailRecommendItem, DetailCartoonBinder.CartoonsHolder> {

    @Override
    public void onBindViewHolder(@NonNull final CartoonsHolder holder, @NonNull final ComicDetailRecommendItem item) {
        holder.bind(item);
    }

    @NonNull
    @Override
    public CartoonsHolder onCreateViewHolder(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup viewGroup) {
        // Inflates with attachToRoot false because the RecyclerView attaches the returned holder
        // view itself.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cartoon_recommend_binder, viewGroup, false);
        return new CartoonsHolder(view);
    }

    class CartoonsHolder extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;
        private com.drakeet.multitype.MultiTypeAdapter adapter;
        private List<Object> items = new ArrayList<>();
        private RecommendCardBinder binder;

        public CartoonsHolder(@NonNull final View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler);
            // Horizontal and not reversed, so cards run left to right and the row scrolls
            // sideways.
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            // After a fling, the snap helper settles the card nearest the row's centre into the
            // centre.
            new androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(recyclerView);
            adapter = new com.drakeet.multitype.MultiTypeAdapter();
            binder = new RecommendCardBinder(itemView.getContext());
            adapter.register(ApiCartoonsRecommendResult.ApiCartoonsRecommend.class, binder);

            // Every card gets the same insets: padding at left, right and bottom, and none at top.
            // Two neighbouring cards are therefore 2 × padding apart, so a dimension of 4 px gives
            // an 8 px gap.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                private int padding;
                // init var
                {
                    // getDimension returns pixels as a float, and the cast drops the fraction, so
                    // 4.75 px becomes 4.
                    padding = (int) itemView.getContext().getResources().getDimension(R.dimen.padding_4_size);
                }
                @Override
                public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View v, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
                    super.getItemOffsets(outRect, v, parent, state);
                    outRect.left = padding;
                    outRect.right = padding;
                    outRect.top = 0;
                    outRect.bottom = padding;
                }
            });
        }

        public void bind(final ComicDetailRecommendItem item) {
            // Set first, so the card binder already holds this detail when the refreshed cards are
            // bound.
            binder.setDetail(item.detail, 0);
            // The same list object is reused on every bind, and clearing it first keeps cards from
            // the previous item out of the row.
            items.clear();
            items.addAll(item.recommends);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);
        }
    }

}
