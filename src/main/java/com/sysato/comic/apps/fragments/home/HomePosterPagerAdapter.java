/*
 * Feeds ViewPager2 an effectively endless run of poster pages by reporting Integer.MAX_VALUE items
 * and mapping each raw position onto the poster list with a modulo. Binding a page loads its image
 * and also fetches the decoded bitmap through Fresco to find its dominant color. That color is
 * cached in shared preferences under the image URL and recorded in paletteColors by poster index.
 * The binder reads the map through getPaletteMap when a page is selected, so a poster's color is
 * available only after its bitmap has decoded. Clicking a page passes its linkUrl to the hosting
 * ComicBaseActivity.
 */
package com.sysato.comic.apps.fragments.home;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.palette.graphics.Palette;

import com.book.fiction.R;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.HomePosterListResult;

import java.util.HashMap;
import java.util.List;

public class HomePosterPagerAdapter extends RecyclerView.Adapter<HomePosterPagerAdapter.ImageViewHolder> {

    private static final String logTag = ComicLog.tagFor(HomePosterPagerAdapter.class);

    /**
     * Assigned by setPosters; while it is null, getPosterCount reports 0.
     */
    private List<HomePosterListResult.HomePosterListData> posters;
    /**
     * Dominant colors keyed by poster index rather than by raw pager position, filled
     * asynchronously by bindPoster.
     */
    private HashMap<Integer, Integer> paletteColors = new HashMap<>();

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SimpleDraweeView image;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(com.book.fiction.R.id.image);
        }

        public void bindPoster(HomePosterListResult.HomePosterListData data) {
            // Computed now for use in the asynchronous callback. For example, raw position 5007
            // with 5 posters gives index 2, so every page showing that poster writes the same key.
            int position = toPosterIndex(getAdapterPosition());

            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // FULL_FETCH lets the request go as far as the network when the image is not already
            // cached.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(data.imageUrl))
                    .setRequestPriority(Priority.HIGH)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .build();

            DataSource<com.facebook.common.references.CloseableReference<CloseableImage>>
                    dataSource =
                    imagePipeline.fetchDecodedImage(imageRequest, itemView.getContext());


            image.setImageRequest(imageRequest);

            // The immediate UI-thread executor delivers these callbacks on the main thread, the
            // same thread as the pager callbacks that read paletteColors.
            dataSource.subscribe(new BaseBitmapDataSubscriber() {

                @Override
                public void onCancellation(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    super.onCancellation(dataSource);
                    if (dataSource != null) {
                        dataSource.close();
                    }
                }

                @Override
                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                    if (bitmap == null) {
                        Log.d(logTag, "Bitmap data source returned success, but bitmap null.");
                        return;
                    }
                    // A color already recorded for this poster index is kept, so later binds of
                    // the same poster skip the palette work.
                    if (paletteColors.keySet().contains(position)) {
                        return;
                    }

                    int color = PrefsHelper.getIntPrefByKey(itemView.getContext(), data.imageUrl);

                    // Both -1 and 0 count as no cached color. A dominant swatch, when found, is
                    // saved under the image URL.
                    if (color == -1 || color == 0) {
                        Palette.Swatch palette = buildPalette(bitmap).getDominantSwatch();

                        if (palette != null) {
                            color = palette.getRgb();
                            PrefsHelper.setIntPref(itemView.getContext(), data.imageUrl, color);
                        } else {
                            // Without a swatch, 0 goes into the map but is not written to
                            // preferences.
                            color = 0;
                        }
                    }
                    paletteColors.put(position, color);
                }

                // A failure leaves no map entry, so selecting this poster posts no color event.
                @Override
                public void onFailureImpl(DataSource dataSource) {

                }

            }, UiThreadImmediateExecutorService.getInstance());

            // The poster data is kept in the tag for onClick to read.
            itemView.setTag(data);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            HomePosterListResult.HomePosterListData data = (HomePosterListResult.HomePosterListData) view.getTag();
            if (itemView.getContext() instanceof ComicBaseActivity) {
                ((ComicBaseActivity) itemView.getContext()).handleUrl(data.linkUrl);
            }
        }
    }

    public Palette buildPalette(Bitmap bitmap) {
        return Palette.from(bitmap).generate();
    }

    public int getPosterCount() {
        return posters == null ? 0 : posters.size();
    }

    /**
     * Requires at least one poster, since the count is the divisor.
     */
    public int toPosterIndex(int rawPosition) {
        return rawPosition % getPosterCount();
    }

    /**
     * Returns the live map, so callers also see colors that are added after the call.
     */
    public HashMap<Integer, Integer> getPaletteMap() {
        return paletteColors;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        holder.bindPoster(posters.get(toPosterIndex(position)));
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_home_post_lists_item, parent, false);
        return new ImageViewHolder(view);
    }

    public void setPosters(List<HomePosterListResult.HomePosterListData> posters) {
        this.posters = posters;
        // The indices now refer to the new list, so the old colors are dropped; they are filled
        // again, from preferences or a new palette, as pages bind.
        paletteColors.clear();
    }

    @Override
    public int getItemCount() {
        // Effectively endless; toPosterIndex folds every position back onto the real list.
        return Integer.MAX_VALUE;
    }
}
