package app.home.recommend;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.layouts.items.reader.ReadComicItemView;
import com.sysato.comic.logics.EventSender;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.view.LoadingDrawable;

import analytics.LogDispatcher;

import com.drakeet.multitype.ItemViewBinder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Binds each DetailItem picture into a full-width row whose height follows the picture's aspect
 * ratio, and loads the picture through Fresco with a request listener attached. On failure, the
 * listener rewrites the matching item's imageUrl to the next host in backupHosts and refreshes the
 * adapter, so the next bind reloads from that host. Once no next host remains, or when there are
 * no backup hosts, the listener sets loadFailed instead, and the next bind shows the retry view.
 * Retry clears loadFailed, and when backups exist it first switches the host to backupHosts[0].
 * Each URI a bind loads is also added once to the caller's pictureUris list.
 */
public class PictureBinder extends ItemViewBinder<DetailItem, PictureBinder.PictureViewHolder> {

    private static final String TAG = ComicLog.tagFor(PictureBinder.class);

    /**
     * Read once when the binder is created; every row uses it as its width and as the base for its
     * scaled height.
     */
    private int screenWidth = com.blankj.utilcode.util.ScreenUtils.getScreenWidth();

    /**
     * Ordered list of hosts to try after a failure. It may be null, in which case every failure
     * goes straight to the retry view.
     */
    private String[] backupHosts;

    /**
     * Caller-owned list shared with this binder. bindPicture appends each URI it loads unless the
     * URI is already present, so the list fills in bind order.
     */
    private List<Uri> pictureUris;

    public PictureBinder(List<Uri> pictureUris, String[] backupHosts) {
        this.pictureUris = pictureUris;
        this.backupHosts = backupHosts;

        ComicLog.logSilent(TAG, "ReadPictureBinder: mBackupHosts = " + Arrays.toString(backupHosts));
    }

    @Override
    public void onBindViewHolder(@NonNull PictureViewHolder holder, @NonNull DetailItem item) {

        holder.bindPicture(item);
    }

    @NonNull
    @Override
    public PictureViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        ReadComicItemView readItem = new ReadComicItemView(parent.getContext());
        return new PictureViewHolder(readItem);
    }

    class PictureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ReadComicItemView pictureLayout;
        SimpleDraweeView pictureView;
        ImageView retryView;
        TextView loadingText;
        LoadingDrawable progressDrawable;

        /**
         * This listener takes the item from the retry view's tag set in bindPicture rather than
         * from the holder, so it acts on whichever item was last bound to this row.
         */
        private View.OnClickListener retryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DetailItem item = (DetailItem) v.getTag();
                String imageUrl = item.picture.imageUrl;

                if (backupHosts != null) {
                    Uri imageUri = Uri.parse(imageUrl);
                    String originHost = imageUri.getHost();
                    // If the URL has no parsable host, such as a plain file path, or the backup
                    // array is empty, nothing changes and the retry view stays.
                    if (originHost != null && backupHosts.length > 0) {
                        String backupHost = backupHosts[0];

                        ComicLog.logSilent(TAG, "mBackupHosts = " + Arrays.toString(backupHosts));

                        if (backupHost != null) {
                            ComicLog.logSilent(TAG, "onClick: backupHost  = " + backupHost + " | originHost = " + originHost);

                            // String.replace swaps every occurrence of the host text in the URL,
                            // and retry always moves to the first backup host. Example: with hosts
                            // [A, B], a picture that failed on B is retried on A.
                            item.picture.imageUrl = imageUrl.replace(originHost, backupHost);

                            // Clearing loadFailed makes the next bind load the image instead of showing
                            // the retry button.
                            item.loadFailed = false;

                            PictureBinder.this.getAdapter().notifyDataSetChanged();
                        }
                    }
                } else {
                    // Without backup hosts, retry reloads the same URL.
                    item.loadFailed = false;

                    PictureBinder.this.getAdapter().notifyDataSetChanged();
                }
            }
        };

        /**
         * Only onRequestFailure does any work; every other callback here is empty.
         */
        private RequestListener imageRequestListener = new RequestListener() {

            @Override
            public void onRequestStart(ImageRequest request, Object callerContext, String requestId, boolean isPrefetch) {

            }

            @Override
            public void onProducerStart(String requestId, String producerName) {

            }

            @Override
            public void onProducerEvent(String requestId, String producerName, String eventName) {

            }

            @Override
            public void onProducerFinishWithSuccess(String requestId, String producerName, @Nullable Map<String, String> extraMap) {

            }

            @Override
            public void onProducerFinishWithFailure(String requestId, String producerName, Throwable t, @Nullable Map<String, String> extraMap) {

            }

            @Override
            public void onProducerFinishWithCancellation(String requestId, String producerName, @Nullable Map<String, String> extraMap) {

            }

            @Override
            public void onUltimateProducerReached(String requestId, String producerName, boolean successful) {

            }

            @Override
            public boolean requiresExtraMap(String requestId) {
                return false;
            }

            @Override
            public void onRequestSuccess(ImageRequest request, String requestId, boolean isPrefetch) {

            }

            @Override
            public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable, boolean isPrefetch) {
                // The failure is reported first, whichever branch follows.
                LogDispatcher.reportComicPictureLoadError(itemView.getContext(), request.getSourceUri().toString(), throwable);

                ComicLog.logSilent(TAG, "onRequestFailure: request = " + request.getSourceUri().toString());
                if (backupHosts != null) {

                    ComicLog.logSilent(TAG, "onRequestFailure: mBackupHosts = " + Arrays.toString(backupHosts));

                    Uri uri = request.getSourceUri();
                    int backupHostLength = backupHosts.length;

                    if (backupHostLength > 0) {
                        String failureHost = uri.getHost();
                        ComicLog.logSilent(TAG, "onRequestFailure: failureHost = " + failureHost);
                        if (failureHost == null) {
                            return;
                        }
                        // Finds the failed host's position and leaves index one past it, so index
                        // names the next host to try. Example with hosts [A, B]: a failure on A
                        // gives index 1, so B is tried next. A failure on B gives 2, and so does a
                        // host that is not in the list, such as the original host.
                        int index = 0;
                        for (int i = 0; i < backupHosts.length; i++) {
                            index++;
                            if (failureHost.equals(backupHosts[i])) {
                                break;
                            }
                        }

                        // An index equal to the array length means the failed host was either the
                        // last backup or not a backup at all.
                        if (index >= backupHostLength) {
                            // 备用域名已全部尝试，显示重加载按钮

                            String failureUrl = uri.toString();
                            // The item is found by URL across all adapter items rather than taken
                            // from this holder, and the break limits the change to the first
                            // match.
                            List<Object> items = PictureBinder.this.getAdapter().getItems();
                            for (int i = 0; i < items.size(); i++) {

                                if (items.get(i) instanceof DetailItem) {
                                    final DetailItem item = (DetailItem) items.get(i);
                                    String picUrl = item.picture.imageUrl;
                                    if (failureUrl.equals(picUrl)) {
                                        // The item change and notifyDataSetChanged are posted to
                                        // the view's UI thread, while the URL match above runs on
                                        // the callback's own thread.
                                        itemView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                item.loadFailed = true;
                                                PictureBinder.this.getAdapter().notifyDataSetChanged();
                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        } else {
                            // 替换接口
                            final String newUrl = uri.toString().replace(failureHost, backupHosts[index]);

                            List<Object> items = PictureBinder.this.getAdapter().getItems();
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i) instanceof DetailItem) {
                                    final DetailItem item = (DetailItem) items.get(i);
                                    String picUrl = item.picture.imageUrl;
                                    if (uri.toString().equals(picUrl)) {
                                        itemView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The new URL takes effect on the next bind, which
                                                // the notify below triggers and which builds a fresh
                                                // request.
                                                item.picture.imageUrl = newUrl;
                                                PictureBinder.this.getAdapter().notifyDataSetChanged();
                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // 显示重加载按钮
                    String failureUrl = request.getSourceUri().toString();

                    List<Object> items = PictureBinder.this.getAdapter().getItems();

                    ComicLog.logSilent(TAG, "onRequestFailure: failureUrl = " + failureUrl);

                    for (int i = 0; i < items.size(); i++) {

                        if (items.get(i) instanceof DetailItem) {
                            final DetailItem item = (DetailItem) items.get(i);
                            String picUrl = item.picture.imageUrl;
                            if (failureUrl.equals(picUrl) || (item.downloaded && failureUrl.equals("file://" + picUrl))) {
                                itemView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        item.loadFailed = true;
                                        PictureBinder.this.getAdapter().notifyDataSetChanged();
                                    }
                                });
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onRequestCancellation(String requestId) {

            }
        };

        public PictureViewHolder(@NonNull View itemView) {
            super(itemView);

            // ReadComicItemView supplies the image, retry and text views; the retry and text views
            // start hidden until a failed bind shows them.
            pictureLayout = (ReadComicItemView) itemView;
            pictureView = pictureLayout.comicImageView;
            retryView = pictureLayout.errorImageView;
            retryView.setVisibility(View.GONE);

            loadingText = pictureLayout.errorTextView;
            loadingText.setVisibility(View.GONE);

            // One progress drawable per holder, resized and renumbered on every bind.
            progressDrawable = new LoadingDrawable(itemView.getContext());
        }

        public void bindPicture(DetailItem item) {

            ApiComicPicturesResult.ApiPictureResult picture = item.picture;

            // A width or height that is not positive is reported, but the picture is still bound
            // using the fallback height below.
            if (picture.width <= 0 || picture.height <= 0) {

                LogDispatcher.reportReadPictureSizeError(itemView.getContext(), item.detail.comicId, item.episodeId, picture.width, picture.height, -1, item.picture.imageUrl);
            }

            int pictureHeight = 0;

            // Example: an 800x1200 picture on a 1080-pixel screen gives 1200 * 1080 / 800 = 1620;
            // multiplying before dividing keeps integer precision.
            if (picture.width > 0) {
                pictureHeight = picture.height * screenWidth / picture.width;
            }

            // A zero width, or a computed height of zero or less, falls back to a square row whose
            // side is the screen width.
            if (pictureHeight <= 0) {
                pictureHeight = screenWidth;
            }

            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(screenWidth, pictureHeight);
            pictureLayout.setLayoutParams(layoutParams);

            // A failed load shows retry and hides the picture.
            if (item.loadFailed) {
                // The text view is shown alongside retry while the picture is GONE, and the row
                // keeps its computed size.
                retryView.setVisibility(View.VISIBLE);

                loadingText.setVisibility(View.VISIBLE);
                pictureView.setVisibility(View.GONE);

                // The tag carries the item to retryListener, which reads it back at click time.
                retryView.setTag(item);
                retryView.setOnClickListener(retryListener);
            } else {
                retryView.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                pictureView.setVisibility(View.VISIBLE);
                Uri uri;
                if (item.downloaded) {
                    if (picture.imageUrl.startsWith("http")) {

                        uri = Uri.parse(picture.imageUrl);
                    } else {
                        uri = Uri.parse("file://" + picture.imageUrl);
                    }
                } else {
                    uri = Uri.parse(picture.imageUrl);
                }

                // The contains check keeps each URI in the shared list only once, at the cost of a
                // linear scan per bind.
                if (!pictureUris.contains(uri)) {
                    pictureUris.add(uri);
                }

                // Decoding is capped to the row size, so large images are downscaled to the screen
                // width and the computed height.
                ResizeOptions resizeOptions = new ResizeOptions(screenWidth, pictureHeight);

                ImageRequestBuilder builder =
                        ImageRequestBuilder.newBuilderWithSource(uri)
                                .setResizeOptions(resizeOptions)
                                .setRequestListener(imageRequestListener);

                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(builder.build());

                // Passing the old controller lets Fresco reuse it when this holder is rebound.
                controllerBuilder.setOldController(pictureView.getController());

                pictureView.setController(controllerBuilder.build());

                // Only pictures with a non-empty localPath are clickable. The else branch clears
                // the tag and listener so a recycled row does not keep a previous item's click.
                if (!TextUtils.isEmpty(picture.localPath)) {
                    pictureLayout.setTag(item);
                    pictureLayout.setOnClickListener(this);
                    pictureLayout.setClickable(true);
                } else {
                    pictureLayout.setTag(null);
                    pictureLayout.setOnClickListener(null);
                    pictureLayout.setClickable(false);
                }

                GenericDraweeHierarchy hierarchy = pictureView.getHierarchy();

                // A missing hierarchy is replaced with a default one so the progress image can
                // still be set.
                if (hierarchy == null) {

                    hierarchy = GenericDraweeHierarchyBuilder.newInstance(itemView.getContext().getResources()).build();
                }

                progressDrawable.setHeight(pictureHeight);
                // Labels the progress drawable with the 1-based adapter position;
                // RecyclerView.NO_POSITION (-1) would show 0.
                progressDrawable.setText(getAdapterPosition() + 1);
                hierarchy.setProgressBarImage(progressDrawable);
                pictureView.setHierarchy(hierarchy);
            }
        }

        /**
         * The row's context must be a ComicBaseActivity, because the cast below throws
         * ClassCastException otherwise.
         */
        @Override
        public void onClick(View v) {
            DetailItem item = (DetailItem) v.getTag();
            if (!TextUtils.isEmpty(item.picture.localPath)) {
                ((ComicBaseActivity) itemView.getContext()).handleUrl(item.picture.localPath);
                // After the path is handled, the click is also sent as an event with the comic id,
                // episode id and path.
                EventSender.sendEvent12(itemView.getContext(), item.detail.comicId, item.episodeId, item.picture.localPath);
            }
        }
    }

}
