/*
 * Runs a camera scanning screen that shows an optional prompt from ScannerConfig, animates a scan
 * line and opens the camera behind a SurfaceView. The camera opens only when two flags hold:
 * cameraPermitted, from the runtime camera permission, and hasSurface, from the surface callbacks.
 * Whichever of the two arrives last triggers initCamera2 through setupCameraManager or
 * surfaceCreated. initCamera2 opens CameraManager, creates a CaptureHandler bound to this activity
 * and computes the framing rectangle from the crop view. onPause quits the handler and closes the
 * camera, and onResume rebuilds both.
 */
package com.sysato.tv.phonepaysdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sysato.tv.phonepaysdk.R;
import com.sysato.tv.phonepaysdk.camera.CameraManager;
import com.sysato.tv.phonepaysdk.config.ScannerConfig;
import com.sysato.tv.phonepaysdk.model.ScannerInfoModel;
import com.sysato.tv.phonepaysdk.util.BeepManager;
import com.sysato.tv.phonepaysdk.util.CaptureHandler;
import com.sysato.tv.phonepaysdk.util.InactivityTimer;
import com.sysato.tv.phonepaysdk.util.WebLauncher;

import java.io.IOException;
import java.lang.reflect.Field;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private static final String tag = CameraActivity.class.getName();

    /**
     * Created only in setupCameraManager, so it stays null until camera permission is granted and
     * the activity has resumed or received the grant.
     */
    private CameraManager cameraManager;
    /**
     * Null whenever the camera is not running; onPause and setupCameraManager quit it, and
     * initCamera2 creates a new one after a successful open.
     */
    private CaptureHandler handler;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether setupCameraManager opens
     * the camera at once or waits.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    private SurfaceView surfaceView;
    private RelativeLayout captureContainer;
    private RelativeLayout cropView;
    private ImageView scanLine;
    private LinearLayout promptContainer;
    private TextView prompt;
    private Button promptButton;


    private ScannerInfoModel scannerInfo;

    /**
     * Stays null until the first successful camera open, so getFramingRect can return null.
     */
    private Rect framingRect = null;

    private boolean cameraPermitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_capture);

        promptContainer = (LinearLayout) findViewById(R.id.camera_prompt_container);
        prompt = (TextView) findViewById(R.id.camera_prompt);
        promptButton = (Button) findViewById(R.id.camera_prompt_btn);

        scannerInfo = ScannerConfig.getScannerInfo();

        if (scannerInfo == null || scannerInfo.scannerInfo == null) {
            promptContainer.setVisibility(View.GONE);
        } else {
            // Final local copy of the nested info so the click listener can capture it; it shadows
            // the field of the same name.
            final ScannerInfoModel.ScannerInfo scannerInfo = this.scannerInfo.scannerInfo;

            if(!TextUtils.isEmpty(scannerInfo.info)){
                prompt.setText(scannerInfo.info);
            } else {
                prompt.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(scannerInfo.url)){
                promptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebLauncher.getInstance().openUrl(scannerInfo.url);
                    }
                });
                // With an empty buttonValue the button keeps its layout label.
                if(!TextUtils.isEmpty(scannerInfo.buttonValue)){
                    promptButton.setText(scannerInfo.buttonValue);
                }
            } else {
                promptButton.setVisibility(View.GONE);
            }
        }

        surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        surfaceView.setVisibility(View.VISIBLE);
        // Registered at once so hasSurface follows the surface even while the permission is still
        // asked: a surface made before the grant calls no callback added later.
        surfaceView.getHolder().addCallback(this);
        captureContainer = (RelativeLayout) findViewById(R.id.capture_container);
        cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

        // The scan line slides from the top of its parent to 90% of the parent's height every 2000
        // ms and restarts forever.
        float factor = 0.9f;
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, factor);
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);

        // When permission is already held no request is made, and onResume opens the camera.
        if (hasCameraPermission()) {
            cameraPermitted = true;
        }

        if (!cameraPermitted) {
            // 3001 is the request code matched again in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.CAMERA}, 3001);
        }
    }

    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial leaves cameraPermitted false, so the camera is never opened and the screen
        // shows only the prompt and scan line.
        if (requestCode == 3001) {
            // The arrays are empty when the request was interrupted
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.CAMERA)
                    && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // setupCameraManager opens the camera at once if the surface exists, otherwise it
                // waits for surfaceCreated.
                cameraPermitted = true;
                setupCameraManager();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so the camera closed in onPause is opened again.
        if (cameraPermitted) {
            setupCameraManager();
        }

        inactivityTimer.onResume();
    }

    /**
     * Quits the old handler and closes the old manager before making a new one, so the previous
     * camera is released first. handler is cleared so initCamera2 builds a fresh one.
     */
    private void setupCameraManager() {
        if (handler != null) {
            handler.quit();
        }
        if (cameraManager != null) {
            cameraManager.close();
        }
        cameraManager = new CameraManager(getApplication());

        handler = null;

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera2(surfaceView.getHolder());
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceView.getHolder().addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            handler.quit();
            handler = null;
        }
        inactivityTimer.onPause();

        // Guarded because cameraManager is created only after permission; without it the close
        // would hit a null reference.
        if (cameraPermitted) {
            beepManager.close();
            cameraManager.close();
            // With no surface the callback is dropped; setupCameraManager adds it again on the
            // next resume.
            if (!hasSurface) {
                surfaceView.getHolder().removeCallback(this);
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * Needs a non-null holder, else it throws IllegalStateException outside the try, and a call
     * while the camera is already open only logs and returns. An IOException or any
     * RuntimeException from opening, handler creation or framing shows the error dialog, which
     * ends the activity.
     */
    private void initCamera2(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w(tag, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.open(surfaceHolder);
            if (handler == null) {
                handler = new CaptureHandler(this, cameraManager, 768);
            }
            // Computed after open because it reads the screen size from the manager.
            calculateFramingRect();
        } catch (IOException ioe) {
            Log.w(tag, ioe);
            showCameraErrorDialog();
        } catch (RuntimeException e) {
            Log.w(tag, "Unexpected error initializing camera", e);
            showCameraErrorDialog();
        }
    }

    /**
     * Scales the crop view's window position into screen coordinates with the axes crossed, using
     * integer division: horizontal values use screenHeight/containerWidth and vertical ones use
     * screenWidth/containerHeight. For example, take a screen size of x=1080, y=1920, a container
     * of 1080x1920, and a 600x600 crop at left 240, top 600. That gives x=240*1920/1080=426,
     * y=600*1080/1920=337, width 1066 and height 337, so Rect(426, 337, 1492, 674). A container
     * not yet laid out has width 0, so the division throws ArithmeticException, which initCamera2
     * catches and turns into the error dialog.
     */
    private void calculateFramingRect() {
        int screenHeight = cameraManager.getScreenSize().y;
        int screenWidth = cameraManager.getScreenSize().x;

        int[] location = new int[2];
        cropView.getLocationInWindow(location);

        int cropLeft = location[0];
        // getLocationInWindow includes the status bar, so subtracting its height gives the top
        // below it. If the height lookup failed and returned 0, the raw top is kept.
        int cropTop = location[1] - getStatusBarHeight();

        int cropWidth = cropView.getWidth();
        int cropHeight = cropView.getHeight();

        int containerWidth = captureContainer.getWidth();
        int containerHeight = captureContainer.getHeight();

        int x = cropLeft * screenHeight / containerWidth;
        int y = cropTop * screenWidth / containerHeight;

        int width = cropWidth * screenHeight / containerWidth;
        int height = cropHeight * screenWidth / containerHeight;

        int realX = x;
        int realY = y;
        int realWidth = width;
        int realHeight = height;

        framingRect = new Rect(realX, realY, realWidth + realX, realHeight + realY);
    }

    /**
     * Both the OK button and cancelling the dialog finish the activity.
     */
    private void showCameraErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.open_camera_error);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(tag, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The camera opens here only once permitted; before that the grant opens it through
        // setupCameraManager.
        if (!hasSurface) {
            hasSurface = true;
            if (cameraPermitted) {
                initCamera2(holder);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next setupCameraManager waits for a new surface instead of opening on a
        // destroyed one.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    /**
     * Looks up the platform's internal status_bar_height resource by reflection and returns its
     * pixel size; any failure in the lookup yields 0.
     */
    protected int getStatusBarHeight() {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            return 0;
        }
    }
}
