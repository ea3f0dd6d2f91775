/*
 * Renders AdItem rows in a multi-type RecyclerView list. Each row inflates a container layout.
 * Binding hands that container to the item's AdNative when the ad is ready, and empties it
 * otherwise.
 */
package app.home.recommend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.bravovio.ad.AdNative;

import com.drakeet.multitype.ItemViewBinder;

public class AdBinder extends ItemViewBinder<AdItem, AdBinder.AdViewHolder> {

    @Override
    public void onBindViewHolder(@NonNull AdViewHolder holder, @NonNull AdItem item) {
        holder.bindAd(item);
    }

    @NonNull
    @Override
    public AdViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Inflated with attachToRoot false, so the row gets the parent's layout params while
        // RecyclerView does the attaching itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.read_ad_native_container, parent, false);

        return new AdViewHolder(itemView);
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout adContainer;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView);

            adContainer = itemView.findViewById(R.id.ad_native_container);
        }

        public void bindAd(AdItem adItem) {
            AdNative ad = adItem.ad;
            if (ad != null && ad.isReady()) {
                ad.fillLayout(adContainer);
            } else {
                // Clearing is needed because holders are recycled: without it, a row whose ad is
                // missing or not ready would keep the views an earlier ad put in the container.
                adContainer.removeAllViews();
            }
        }
    }
}
