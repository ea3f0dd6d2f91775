/*
 * Shows a banner ad inside a list row of the comic detail page and reports ad events for the bound
 * comic. Each bind stores the item's comic detail on the holder, makes the holder the banner's
 * listener, and schedules the banner to be attached to the row container one second later. When an
 * ad arrives, the comic id and vendor key are posted to the server; when it is displayed, a "show"
 * event is logged. Holders are marked non-recyclable, so each row keeps its own banner.
 */
package app.detail.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.models.ComicDetailResult.ComicDetail;
import com.sysato.comic.logics.api.HttpApi;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.BannerAd;
import analytics.LogDispatcher;
import app.comic.detail.item.ComicDetailCoverItem;
import com.drakeet.multitype.ItemViewBinder;

/**
 * 广告数据项绑定器，绑定广告数据模型到广告视图.
 */
public class AdContainerBinder extends
        ItemViewBinder<ComicDetailCoverItem, AdContainerBinder.AdContainerHolder> {
    private static final String TAG = AdLogger.tagFor(AdContainerBinder.class);

    @Override
    public void onBindViewHolder(@NonNull AdContainerHolder holder, @NonNull ComicDetailCoverItem item) {
        AdLogger.debug(TAG, "onBindViewHolder: ");
        // bindAd must run before scheduleShow and before any ad callback, because onAdReceived
        // reads the detail stored here.
        holder.bindAd(item);
        holder.scheduleShow();
    }

    @NonNull
    @Override
    public AdContainerHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_home_ad_container, parent, false);
        return new AdContainerHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull AdContainerHolder holder) {
        AdLogger.debug(TAG, "onViewAttachedToWindow: ");
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull AdContainerHolder holder) {
        AdLogger.debug(TAG, "onViewDetachedFromWindow: ");
    }

    /**
     * Owns one BannerAd created in the constructor and listens to its events itself; the detail
     * field is what ties each ad callback to a comic.
     */
    class AdContainerHolder extends RecyclerView.ViewHolder implements AdListener2 {

        private FrameLayout container;
        private ComicDetail detail;
        private BannerAd adView;

        AdContainerHolder(@NonNull View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.ll_ad_container);
            container.setBackgroundResource(R.color.ad_bg);
            adView = new BannerAd(itemView.getContext());
            int px_16 = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_middle);
            adView.setPadding(px_16, px_16, px_16, px_16);
            // A non-recyclable holder is never reused for another position, so the banner and its
            // listener stay with this row.
            setIsRecyclable(false);
        }

        void scheduleShow() {
            // Removing the pending runnable first keeps repeated binds from queueing several show
            // attempts; only the latest one runs, 1000 ms after the last bind.
            itemView.removeCallbacks(showRunnable);
            itemView.postDelayed(showRunnable, 1000);
        }

        void bindAd(ComicDetailCoverItem item) {
            detail = item.detail;
            adView.setListener(this);
        }

        @Override
        public void onAdReceived(int msg) {
            // msg is passed to AdManager.vendorKeyAt to get the vendor key; detail is the one set
            // by the most recent bindAd.
            HttpApi.postCartoonVendor(detail.comicId, AdManager.vendorKeyAt(msg), "banner");
        }

        @Override
        public void onAdClosed(int msg, boolean msg1) {
        }

        @Override
        public void onAdMessage(String msg) {
        }

        @Override
        public void onAdClicked(int msg) {
        }

        @Override
        public void onAdFailed(int msg, int msg1) {
        }

        @Override
        public void onAdDisplayed(int msg) {
            LogDispatcher.reportGenericAd(itemView.getContext(), "banner", AdManager.vendorKeyAt(msg), "show");
        }

        // adds the banner once the container is still empty
        private Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                // A view can have only one parent, so the banner is added only while the container
                // is empty; any later run does nothing.
                if (container.getChildCount() != 0) {
                    return;
                }
                container.addView(adView);
            }
        };
    }
}
