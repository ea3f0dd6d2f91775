/*
 * Shows a batch of splash images from the server one after another, each for its own duration,
 * with a seconds countdown in the top-right corner, and reports each stage to an AdListener2. The
 * constructor builds the image and countdown views, starts the splash request and posts hideTask
 * two seconds ahead. The response and hideTask race: onResult cancels hideTask, and a response
 * that arrives after timedOut is set only preloads images. showNext then walks items and
 * reschedules itself through nextTask, while countdownTask lowers secondsLeft once a second. A
 * click stops both and sends click tracking.
 */
package com.bravovio.ad.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravovio.ad.AdDrawables;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdTracker;
import com.bravovio.ad.StringResIds;
import com.bravovio.ad.modules.ApiSplashesResult;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.image.DiskBitmapFetcher;
import app.image.ImageLoader;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import java.io.File;
import java.io.IOException;

@SuppressLint("ViewConstructor")
public class SplashView extends ViewGroup {
    /**
     * Passed unchanged to the request and to every show and click track call.
     */
    private String adSource;

    private final GifImageView imageView;
    private final TextView countdownView;
    /**
     * Holds the batch from a successful response. It stays null until then, which makes showNext
     * do nothing.
     */
    private ApiSplashesResult.TCApiSplashesResultItem[] items;
    private ApiSplashesResult.TCApiSplashesResultItem currentItem;
    /**
     * Seconds the countdown shows. showNext sets it from each item's duration and countdownTask
     * lowers it.
     */
    private int secondsLeft;
    private final int countdownSize;
    private final int topInset;
    private final int rightInset;
    private AdListener2 adListener;
    /**
     * countdownTask and hideTask run on this main-looper handler. nextTask instead goes through
     * the view's own postDelayed and removeCallbacks, so each task is cancelled through the queue
     * it was posted to.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last bitmap shown. Its size drives onMeasure.
     */
    private Bitmap bitmap;
    /**
     * Only hideTask sets this. Once it is true, a late response reports nothing.
     */
    private boolean timedOut;
    /**
     * Index of the next item to show, not the one on screen, which is currentItem.
     */
    private int itemIndex;
    /**
     * Shows secondsLeft, then lowers it and reposts itself every second until the value goes below
     * zero. A 3000 ms item starts at 3 and shows 3, 2, 1, 0, and the run at -1 stops the loop.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft >= 0) {
                countdownView.setVisibility(VISIBLE);
                countdownView.setText(getContext().getString(StringResIds.countdownFormat, secondsLeft));
                secondsLeft--;
                handler.postDelayed(this, 1000);
            } else {
                handler.removeCallbacks(this);
            }
        }
    };
    /**
     * Fires two seconds after construction unless onResult cancels it first. It clears the
     * background, marks the view as timed out and reports failure.
     */
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            setBackgroundColor(0x00000000);
            timedOut = true;
            if (adListener != null) {
                adListener.onAdFailed(0, 0);
            }
        }
    };

    public SplashView(Context context, String adPlaceId, boolean isVip, String adSource) {
        super(context);

        // The insets and sizes are converted from dp to pixels once, so the countdown keeps the
        // same physical size on any screen density. The text size is then applied with
        // COMPLEX_UNIT_PX so it is not scaled twice.
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int countdownTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        rightInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, dm);
        topInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, dm);
        countdownSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, dm);
        this.adSource = adSource;

        imageView = new GifImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        countdownView = new TextView(context);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setTextColor(0xFF000000);
        countdownView.setTextSize(TypedValue.COMPLEX_UNIT_PX, countdownTextSize);
        countdownView.setBackgroundResource(AdDrawables.countdownBackground);
        // Stays hidden until countdownTask first runs, and onLayout skips placing it while it is
        // not VISIBLE.
        countdownView.setVisibility(INVISIBLE);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before the first item is shown, or on an item without a clickUrl, does
                // nothing.
                if (currentItem != null && currentItem.clickUrl != null) {
                    // "outhttp..." links are opened externally after dropping the "out" prefix
                    if (currentItem.clickUrl.startsWith("outhttp")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(currentItem.clickUrl.substring(3)));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A failure to start an activity is swallowed, so the click is still
                        // tracked and reported to the listener.
                        try {
                            getContext().startActivity(intent);
                        } catch (Exception ignored) {
                        }
                    } else if (adListener != null) {
                        adListener.onAdMessage(currentItem.clickUrl);
                    }

                    // Click tracking and onAdClicked run for both link kinds.
                    removeCallbacks(nextTask);
                    // Cancelling nextTask and countdownTask freezes the current image and
                    // countdown. No later item is shown, and this view sends no onAdClosed
                    // afterwards.
                    handler.removeCallbacks(countdownTask);
                    AdTracker.sendClickTrack(getContext(), Integer.toString(currentItem.id), SplashView.this.adSource);
                    if (adListener != null) {
                        adListener.onAdClicked(0);
                    }

                    AdTracker.sendOtherUrls(currentItem.clickImpressions);
                }
            }
        });

        addView(imageView);
        addView(countdownView);

        timedOut = false;

        AdQxunUtils.requestSplashes(context, adPlaceId, isVip, adSource, new ResultListener() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void onResult(ResponseData responseData) {
                // Cancelling first means hideTask cannot fire once any response has arrived,
                // whatever its content. If hideTask has already run, this call has no effect.
                handler.removeCallbacks(hideTask);
                if (responseData != null && responseData.data instanceof ApiSplashesResult) {
                    final ApiSplashesResult result = (ApiSplashesResult) responseData.data;

                    // A response after the timeout only hands each image URL to
                    // ImageLoader.loadBitmap and reports nothing, because hideTask already
                    // reported the failure.
                    if (timedOut) {
                        if (result.splashes != null) {
                            for (ApiSplashesResult.TCApiSplashesResultItem item : result.splashes) {
                                if (item != null) {
                                    ImageLoader.loadBitmap(item.image);
                                }
                            }
                        }
                        return;
                    }

                    if ("success".equals(result.status)) {
                        if (result.splashes != null && result.splashes.length > 0) {
                            items = result.splashes;
                            itemIndex = 0;

                            if (adListener != null) {
                                adListener.onAdReceived(0);
                            }

                            // showNext sets secondsLeft before the countdown is posted, so the
                            // first tick shows the first item's seconds.
                            showNext();
                            handler.post(countdownTask);

                            return;
                        }
                    }
                }

                // This is reached for a null response, data of another type, a status other than
                // "success" or an empty list. After a timeout nothing is reported here.
                if (!timedOut && adListener != null) {
                    adListener.onAdFailed(0, 0);
                }
            }
        });
        // The response has two seconds to arrive before hideTask reports failure.
        handler.postDelayed(hideTask, 2000);
    }

    /**
     * Both return 0 before any bitmap is shown, which makes onMeasure give the image view a size
     * of 0 x 0.
     */
    private int getImageHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    private int getImageWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    /**
     * showNext posts this with the item's duration to move to the next item. Only the click
     * handler cancels it.
     */
    private Runnable nextTask = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    /**
     * Advances itemIndex by one. An expired item reports failure and posts no nextTask, so later
     * items are never shown. After the last item, onAdClosed(0, true) is reported. If items
     * is still null, nothing happens.
     */
    private void showNext() {
        if (items != null && itemIndex < items.length) {
            final ApiSplashesResult.TCApiSplashesResultItem item = items[itemIndex];
            currentItem = item;
            itemIndex++;
            // endAt is compared in whole seconds since the epoch, so an item counts as expired
            // once the current second is past it.
            if ((int) (System.currentTimeMillis() / 1000) > item.endAt) {
                if (adListener != null) {
                    adListener.onAdFailed(0, 0);
                }
                return;
            }

            // duration is in milliseconds, and zero or negative values fall back to 3000.
            // secondsLeft truncates, so 4500 ms shows 4.
            int duration = item.duration;
            if (duration <= 0) {
                duration = 3000;
            }

            secondsLeft = duration / 1000;
            // The next item is scheduled before this image loads, so a slow or failed load does
            // not stall the sequence.
            postDelayed(nextTask, duration);
            ImageLoader.displayWithHandler(item.image, new ImageLoader.DisplayHandler() {
                @Override
                public void showPlaceholder(Object imageView, int placeholderId) {
                }

                @Override
                public void showBitmap(Object imageView, Bitmap bitmap) {
                    // A null bitmap changes nothing: no view update and no show tracking.
                    if (bitmap != null) {
                        SplashView.this.bitmap = bitmap;

                        final GifImageView iv = (GifImageView) imageView;
                        // The static bitmap is set first and then replaced with an animated
                        // GifDrawable read from the path DiskBitmapFetcher.getCompleteFilePath
                        // gives for the image. If that file cannot be opened or decoded as a GIF,
                        // the IOException leaves the static bitmap in place.
                        iv.setImageBitmap(bitmap);
                        try {
                            iv.setImageDrawable(new GifDrawable(new File(DiskBitmapFetcher.getCompleteFilePath(item.image))));
                        } catch (IOException ignored) {
                        }

                        // itemIndex is already incremented, so 1 means the first item of this
                        // batch. onAdDisplayed and the impression URLs are sent only once per batch.
                        if (itemIndex == 1) {
                            if (adListener != null) {
                                adListener.onAdDisplayed(0);
                            }

                            AdTracker.sendOtherUrls(item.impressions);
                        }

                        // Unlike onAdDisplayed, which fires once per batch, recording and show
                        // tracking happen for every item whose bitmap arrives.
                        AdQxunUtils.recordSplashShown(item.id);
                        AdTracker.sendShowTrack(getContext(), Integer.toString(item.id), adSource);
                    }
                }
            }, imageView, -1);
        } else if (items != null) {
            if (adListener != null) {
                adListener.onAdClosed(0, true);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the image view, which onMeasure may have made smaller than this view, and places
        // the countdown square rightInset from the right edge and topInset from the top.
        final int width = r - l;
        final int height = b - t;
        final int imageWidth = imageView.getMeasuredWidth();
        final int imageHeight = imageView.getMeasuredHeight();
        imageView.layout((width - imageWidth) / 2, (height - imageHeight) / 2,
                (width + imageWidth) / 2, (height + imageHeight) / 2);
        final int countdownRight = width - rightInset;
        if (countdownView.getVisibility() == VISIBLE) {
            countdownView.layout(countdownRight - countdownSize, topInset, countdownRight, topInset + countdownSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps this view at the size given by the specs and fits the image inside it. When the
        // image and view aspect ratios differ by more than a factor of 1.5, the image keeps its
        // ratio along the tighter side; otherwise it is stretched to fill. Example: a 1080 x 1920
        // view with a 720 x 1280 image gives two products of 1382400, so the image fills 1080 x
        // 1920. With a 1280 x 720 image, 777600 * 1.5 = 1166400 is below 2457600, so h = 777600 /
        // 1280 = 607 and w = 1080.
        final int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int defaultHeight = MeasureSpec.getSize(heightMeasureSpec);
        int w = getImageWidth();
        int h = getImageHeight();
        if (defaultWidth > 0 && defaultHeight > 0) {
            if (w > 0 && h > 0) {
                int widthProduct = defaultWidth * h;
                int heightProduct = defaultHeight * w;
                if (widthProduct > (int) (heightProduct * 1.5f)) {
                    w = heightProduct / h;
                    h = defaultHeight;
                } else if ((int) (widthProduct * 1.5f) < heightProduct) {
                    h = widthProduct / w;
                    w = defaultWidth;
                } else {
                    w = defaultWidth;
                    h = defaultHeight;
                }
            }
        }
        imageView.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        countdownView.measure(
                MeasureSpec.makeMeasureSpec(countdownSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(countdownSize, MeasureSpec.EXACTLY));
        setMeasuredDimension(defaultWidth, defaultHeight);
    }

    /**
     * The listener is read when each callback fires, so callbacks that fire before this call are
     * dropped by the null checks.
     */
    public void setAdListener(AdListener2 listener) {
        this.adListener = listener;
    }
}
