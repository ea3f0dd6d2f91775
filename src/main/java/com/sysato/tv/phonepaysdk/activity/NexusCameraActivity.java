/*
 * Hosts the scanning UI without touching the camera itself. It goes full screen, inflates the
 * shared capture layout, places a CaptureFragment in camera_container and then fills in the prompt
 * and scan-line animation. The prompt and animation follow the same rules as CameraActivity, with
 * no permission or surface handling here.
 */
package com.sysato.tv.phonepaysdk.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysato.tv.phonepaysdk.R;
import com.sysato.tv.phonepaysdk.config.ScannerConfig;
import com.sysato.tv.phonepaysdk.fragment.CaptureFragment;
import com.sysato.tv.phonepaysdk.model.ScannerInfoModel;
import com.sysato.tv.phonepaysdk.util.WebLauncher;

public class NexusCameraActivity extends Activity {

    private ScannerInfoModel scannerInfo;

    private RelativeLayout captureContainer;
    private RelativeLayout cropView;
    private ImageView scanLine;
    private LinearLayout promptContainer;
    private TextView prompt;
    private Button promptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_capture);

        Fragment fragment = createCaptureFragment();
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // replace removes any fragment already in the container, including one restored from
            // savedInstanceState, before adding the new one.
            transaction.replace(R.id.camera_container, fragment);
            // commit is asynchronous, so the fragment attaches after setupViews has run.
            transaction.commit();
        }

        setupViews();
    }

    private Fragment createCaptureFragment() {
        return CaptureFragment.newInstance();
    }

    private void setupViews() {
        promptContainer = (LinearLayout) findViewById(R.id.camera_prompt_container);
        prompt = (TextView) findViewById(R.id.camera_prompt);
        promptButton = (Button) findViewById(R.id.camera_prompt_btn);

        scannerInfo = ScannerConfig.getScannerInfo();

        // Without scanner info the whole prompt area is hidden; otherwise the text and the button
        // are shown or hidden one by one.
        if (scannerInfo == null || scannerInfo.scannerInfo == null) {
            promptContainer.setVisibility(View.GONE);
        } else {
            // Final local copy so the click listener can capture it; it shadows the field of the
            // same name.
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
                // An empty buttonValue leaves the layout's label on the button.
                if(!TextUtils.isEmpty(scannerInfo.buttonValue)){
                    promptButton.setText(scannerInfo.buttonValue);
                }
            } else {
                promptButton.setVisibility(View.GONE);
            }
        }

        captureContainer = (RelativeLayout) findViewById(R.id.capture_container);
        cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);

        // Moves the scan line from the top to 90% of its parent's height every 2000 ms, restarting
        // forever.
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
    }
}
