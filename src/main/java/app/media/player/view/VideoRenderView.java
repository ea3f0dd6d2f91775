package app.media.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;

import app.media.player.Player;
import app.video.view.MediaView;
import app.video.view.VideoSizeMeasurer;

/**
 * The view the video is drawn on: a SurfaceView whose surface is handed to the player.
 * VideoPlayerController hears through the callback when the surface comes and goes.
 */
public class VideoRenderView extends SurfaceView implements MediaView {

    private final VideoSizeMeasurer measurer;
    private VideoViewCallback callback;

    private boolean surfaceReady;
    private int surfaceFormat;
    private int surfaceWidth;
    private int surfaceHeight;

    private final VideoViewHost host = new VideoViewHost() {
        @NonNull
        @Override
        public MediaView getVideoView() {
            return VideoRenderView.this;
        }

        @Override
        public void setSurfaceListener(Player player) {
            player.setDisplay(getHolder());
        }
    };

    private final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            surfaceWidth = 0;
            surfaceHeight = 0;
            if (callback != null) {
                callback.onSurfaceCreated(host, 0, 0);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceReady = true;
            surfaceFormat = format;
            surfaceWidth = width;
            surfaceHeight = height;
            if (callback != null) {
                callback.onSurfaceChanged(host, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            if (callback != null) {
                callback.onSurfaceDestroyed(host);
            }
        }
    };

    public VideoRenderView(Context context) {
        this(context, null);
    }

    public VideoRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        measurer = new VideoSizeMeasurer(this);
        getHolder().addCallback(holderCallback);
    }

    /**
     * The controller passes the sample aspect ratio of the video here.
     */
    @Override
    public void setVideoSize(int sarNum, int sarDen) {
        measurer.setSampleAspectRatio(sarNum, sarDen);
        requestLayout();
    }

    /**
     * Playback may start on any surface size: the picture is scaled into the surface, so there is
     * no resize to wait for.
     */
    @Override
    public boolean isPlaying() {
        return false;
    }

    /**
     * A surface that already exists is reported to the new callback at once.
     */
    @Override
    public void setCallback(@NonNull VideoViewCallback callback) {
        this.callback = callback;
        if (surfaceReady) {
            callback.onSurfaceCreated(host, surfaceWidth, surfaceHeight);
            if (surfaceWidth > 0 && surfaceHeight > 0) {
                callback.onSurfaceChanged(host, surfaceFormat, surfaceWidth, surfaceHeight);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * A SurfaceView cannot turn its picture, so the rotation is not applied.
     */
    @Override
    public void setVideoRotation(int rotation) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measurer.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
    }
}
