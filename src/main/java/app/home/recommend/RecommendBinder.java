/*
 * Binds the related-recommendations row, which is a horizontal, snapping list of recommended comic
 * cards nested inside the outer list. Each holder builds its own inner RecyclerView, adapter and
 * RecommendCardBinder. Each bind copies the item's recommendations into the adapter and passes the
 * comic detail and position to the card binder, which uses them for click reports. An item with no
 * recommendations hides the row.
 */
package app.home.recommend;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.book.fiction.R;
import com.sysato.comic.models.ApiCartoonsRecommendResult;
import app.detail.binder.RecommendCardBinder;
import com.drakeet.multitype.ItemViewBinder;
import com.drakeet.multitype.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 相关推荐数据项绑定给相关推荐UI.
 */
public class RecommendBinder extends ItemViewBinder<RecommendItem, RecommendBinder.RecommendViewHolder> {

    @Override
    public void onBindViewHolder(@NonNull RecommendViewHolder holder, @NonNull RecommendItem item) {
        holder.bindRecommend(item);
    }

    @NonNull
    @Override
    public RecommendViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cartoon_recommend_binder, parent, false);
        return new RecommendViewHolder(view);
    }

    class RecommendViewHolder extends RecyclerView.ViewHolder {

        private RecyclerView recyclerView;
        private MultiTypeAdapter adapter;
        private RecommendCardBinder cardBinder;
        private List<Object> items = new ArrayList<>();

        public RecommendViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recycler);
            // Horizontal and not reversed; the LinearSnapHelper below settles each scroll with the
            // card nearest the center aligned to it.
            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            LinearSnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
            adapter = new MultiTypeAdapter();
            // There is one card binder per row, so its detail and position settings apply to every
            // card in that row.
            cardBinder = new RecommendCardBinder(itemView.getContext());
            adapter.register(ApiCartoonsRecommendResult.ApiCartoonsRecommend.class, cardBinder);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                private int spacing;

                {
                    spacing = (int) itemView.getContext().getResources().getDimension(R.dimen.padding_4_size);
                }


                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Each card gets the gap on both sides and below but none on top, so
                    // neighbouring cards end up two gaps apart.
                    outRect.left = spacing;
                    outRect.right = spacing;
                    outRect.top = 0;
                    outRect.bottom = spacing;
                }
            });
        }

        public void bindRecommend(RecommendItem item) {
            // A null or empty list hides the row while it stays in the outer list.
            if (item.recommends != null && item.recommends.size() > 0) {
                itemView.setVisibility(View.VISIBLE);
                // Reward type 1 makes card taps send the read-page report.
                cardBinder.setDetail(item.detail, 1);
                cardBinder.setPosition(item.position);

                // The recommendations are copied into the holder's own list, so the adapter never
                // holds the item's list.
                items.clear();
                items.addAll(item.recommends);
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                recyclerView.setAdapter(adapter);
            } else {
                itemView.setVisibility(View.GONE);
            }
        }


    }
}
