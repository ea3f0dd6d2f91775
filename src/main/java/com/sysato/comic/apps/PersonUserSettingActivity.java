/*
 * Shows and edits the user's profile: avatar, nickname, gender and age. The avatar row slides in a
 * menu to take a photo (request 91) or pick one (request 92); the file then goes to UCrop for a
 * square crop of at most 250x250, is shrunk below 1 MB when larger, and is uploaded with
 * PassportApi.uploadImage. The name row opens PersonEditNameActivity (request 1000); gender and
 * age use dialogs from createDialogViewByTag. onWebResponse refreshes the avatar on CHANGE_IMAGE
 * and, on UPDATE_PROFILE, saves or restores genderIndex and ageText through PrefsHelper.
 * headImagePath links the camera, crop and upload steps and is kept across recreation.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileUtils;
import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.layouts.dialog.BirthdayChoiceView;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.dialog.GenderChoiceLayout;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ChangeImageResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.ResponseData;
import com.yalantis.ucrop.UCrop;

import app.context.StorageManager;
import app.image.CircleTransform;
import app.image.ImageLoader;
import app.config.ErrorCodes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PersonUserSettingActivity extends DarkTitleBarActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Built once when the class loads, from StorageManager's files dir, with a trailing separator
     * so captureImage can append "head_tmp.jpg" directly.
     */
    private static final String picturesDir = StorageManager.INSTANCE.getFilesDirPath() + File.separator + "Pictures" + File.separator;

    private ImageView headImageView;
    private TextView nameTextView;
    private TextView sexTextView;
    private TextView ageTextView;

    private RelativeLayout headItemLayout;
    private RelativeLayout nameItemLayout;
    private RelativeLayout sexItemLayout;
    private RelativeLayout ageItemLayout;

    private LinearLayout menuLayout;
    private Button cameraButton;
    private Button photoButton;
    private Button cancelButton;

    /**
     * Path of the image currently being handled. captureImage sets it to the camera output,
     * startCrop replaces it with the crop output, and onActivityResult reads it back. It is saved
     * in onSaveInstanceState, so it is still known if the activity is recreated while the camera
     * or crop screen is open.
     */
    private String headImagePath;
    private String imageUrl;
    private String nickname;
    /**
     * -1 means no gender is set; getSexText maps 0 to the man string and any other value to the
     * women string.
     */
    private int genderIndex = -1;
    private String ageText;

    /**
     * Returns the integer downscale factor for BitmapFactory. It is 1 when the image already fits;
     * otherwise it is the larger of the rounded width and height ratios. For example, a 3000x4000
     * image against 480x800 gives widthRatio round(6.25)=6 and heightRatio 5, so the result is 6.
     * Because the ratios are rounded, the factor can leave the image slightly larger than the
     * target.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最大的比率作为inSampleSize的值，这样最终图片的宽和高
            // 大致不会超过目标的宽和高。
            inSampleSize = Math.max(widthRatio, heightRatio);
        }
        return inSampleSize;
    }

    /**
     * Starts the slide-in only when the menu is not already visible, so repeated taps don't
     * restart the animation.
     */
    private View.OnClickListener showMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (menuLayout.getVisibility() != View.VISIBLE) {
                menuLayout.setVisibility(View.VISIBLE);
                Animation makeInAnimation = AnimationUtils.loadAnimation(
                        PersonUserSettingActivity.this, R.anim.person_user_setting_menu_view_bottom_in);

                menuLayout.startAnimation(makeInAnimation);
            }
        }
    };

    private View.OnClickListener genderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog("change_gender_dialog_tag");
        }
    };

    private View.OnClickListener ageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog("change_age_dialog_tag");
        }
    };

    /**
     * Passes the current nickname so the edit screen starts prefilled; the reply comes back in
     * onActivityResult under request 1000.
     */
    private View.OnClickListener nameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent changeNameIntent = new Intent();
            changeNameIntent.setClass(PersonUserSettingActivity.this, PersonEditNameActivity.class);
            changeNameIntent.putExtra("nickname", nickname);
            startActivityForResult(changeNameIntent, 1000);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    };

    private View.OnClickListener cameraClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Capture starts here only when checkCameraPermission returns true;
            // onPermissionsGranted also calls captureImage for request code 1114.
            if (checkCameraPermission()) {
                captureImage();
            }
        }
    };

    private View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            pickImageFromGallery();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            hideMenu();
        }
    };

    /**
     * Hides the menu only after the slide-out finishes, so the layout stays on screen while the
     * animation runs.
     */
    Animation.AnimationListener menuAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation paramAnimation) {

        }

        @Override
        public void onAnimationRepeat(Animation paramAnimation) {

        }

        @Override
        public void onAnimationEnd(Animation paramAnimation) {
            menuLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Visibility is switched to GONE by menuAnimationListener when the slide-out ends, not here; a
     * menu that is already hidden is left alone.
     */
    private synchronized void hideMenu() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            Animation makeOutAnimation = AnimationUtils.loadAnimation(
                    this, R.anim.person_user_setting_menu_view_up_out);
            menuLayout.startAnimation(makeOutAnimation);
            makeOutAnimation.setAnimationListener(menuAnimationListener);
        }
    }

    /**
     * The result comes back as request 92, with the chosen image's content Uri in data.getData().
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 92);
    }

    /**
     * Returns silently if the Pictures folder is missing and cannot be created. The camera app
     * writes the photo to head_tmp.jpg at the path stored in headImagePath, which onActivityResult
     * reads for request 91; each capture overwrites the previous temp file.
     */
    private void captureImage() {
        File file = new File(picturesDir);
        if (!file.exists() && !file.mkdirs()) {
            return;
        }
        headImagePath = picturesDir + "head_tmp.jpg";
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // "output" is the key the capture intent reads for its target file; getFileUri supplies a
        // FileProvider content Uri on API 24 and above.
        intent.putExtra("output", getFileUri(new File(headImagePath)));
        startActivityForResult(Intent.createChooser(intent, ""), 91);
    }

    /**
     * Intercepts the back key on key down: the screen always finishes with result code 1008 and an
     * empty intent instead of the default back handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Intent data = new Intent();
                setResult(1008, data);
                exitWithTransition();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only permanently denied permissions lead to a dialog, and a plain denial does nothing.
     * Request 1111 shows the write-permission dialog and 1114 the camera one; other codes are
     * ignored.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1111:
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    showDialog("permission_write_dont_ask_dialog_tag");
                }
                break;
            case 1114:
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    showDialog("permission_camera_dont_ask_dialog_tag");
                }
                break;
        }
    }

    /**
     * Resumes the action that waited for permission: 1111 opens the gallery picker and 1114 the
     * camera.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1111:
                pickImageFromGallery();
                break;
            case 1114:
                captureImage();
                break;
        }
    }

    public void initViews() {
        headImageView = (ImageView) findViewById(R.id.iv_user_setting_head);
        nameTextView = (TextView) findViewById(R.id.tv_user_setting_item_name);
        sexTextView = (TextView) findViewById(R.id.tv_user_setting_item_sex);
        ageTextView = (TextView) findViewById(R.id.tv_user_setting_item_age);

        headItemLayout = (RelativeLayout) findViewById(R.id.user_setting_item_head);
        nameItemLayout = (RelativeLayout) findViewById(R.id.user_setting_item_name);
        sexItemLayout = (RelativeLayout) findViewById(R.id.user_setting_item_sex);
        ageItemLayout = (RelativeLayout) findViewById(R.id.user_setting_item_age);

        menuLayout = (LinearLayout) findViewById(R.id.ll_person_user_setting_menu);
        cameraButton = (Button) findViewById(R.id.btn_camer);
        photoButton = (Button) findViewById(R.id.btn_photo);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        // Devices without a camera never see the camera button.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            cameraButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces headImagePath with a temp file in the external cache dir that keeps the source's
     * extension, so a picked .png is cropped to temp.png and the camera's head_tmp.jpg to
     * temp.jpg. UCrop writes to that file and returns as UCrop.REQUEST_CROP, where the same path
     * is read.
     */
    public void startCrop(File source) {
        headImagePath = StorageManager.INSTANCE.getExternalCacheDirPath() + "/temp." + FileUtils.getFileExtension
                (source);
        UCrop.of(Uri.fromFile(source), Uri.parse(headImagePath))
                .withAspectRatio(1, 1)
                .withMaxResultSize(250, 250)
                .start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped for every request; super is still called at the end so the
        // base class sees all results.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 1000:
                    // Only result code 1007, which PersonEditNameActivity sets after a successful
                    // rename, updates the name.
                    if (resultCode == 1007) {
                        handleNameResult(data);
                    }
                    break;

                case 91:
                    // The photo is looked up through headImagePath rather than data, because the
                    // capture was told to write it to that file.
                    if (headImagePath != null) {
                        File file = new File(headImagePath);
                        if (file.exists()) {
                            startCrop(file);
                        }
                    }
                    break;

                case 92:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            // The picked content Uri is copied into a real file under its display
                            // name because startCrop needs a File; an empty path or a missing file
                            // stops the flow here.
                            String filePath = StorageManager.INSTANCE.copyUriToExternalFiles(uri, StorageManager
                                    .INSTANCE.getFileName(uri));
                            if (!TextUtils.isEmpty(filePath)) {
                                File file = new File(filePath);
                                if (file.exists()) {
                                    startCrop(file);
                                }
                            }
                        }
                    }
                    break;

                // Request 93 downsamples the image at headImagePath to fit roughly 480x800,
                // re-encodes it as JPEG at quality 100 into the same file, then uploads it if the
                // file has more than one byte.
                case 93:
                    if (!TextUtils.isEmpty(headImagePath)) {
                        Bitmap newCompressedPhoto = decodeSampledBitmap(headImagePath);
                        File compressedCrop = new File(headImagePath);
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(compressedCrop);
                            newCompressedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        // length() > 1 skips an empty file, and canRead fails when the file does
                        // not exist.
                        if (compressedCrop.canRead() && compressedCrop.length() > 1) {
                            showDialogById(1008);
                            PassportApi.uploadImage(compressedCrop, taskCallback);
                        }
                    }
                    break;

                // headImagePath here is the crop output set by startCrop. Files over 1048576 bytes
                // (1 MB) are downsampled and re-encoded; smaller ones are uploaded unchanged.
                case UCrop.REQUEST_CROP:
                    File tempHeadImageFile = new File(headImagePath);
                    if (tempHeadImageFile.length() > 1048576) {
                        Bitmap bitmap = decodeSampledBitmap(headImagePath);
                        if (bitmap != null) {
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(tempHeadImageFile);
                                // Re-encode with decreasing quality until the file is at most 1 MB
                                for (int quality = 97; quality > 0; quality -= 6) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                                    if (tempHeadImageFile.length() <= 1048576) {
                                        break;
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                // the cropped file is uploaded as it is
                            } finally {
                                try {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    // ignored
                                }
                                // The bitmap is released in the finally block, so it is freed
                                // whether or not encoding succeeded.
                                bitmap.recycle();
                            }
                        }
                    }
                    // Upload happens whether or not shrinking succeeded, as long as the file
                    // exists and has more than one byte.
                    if (tempHeadImageFile.canRead() && tempHeadImageFile.length() > 1) {
                        showDialogById(1008);
                        PassportApi.uploadImage(tempHeadImageFile, taskCallback);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads "nickname" from the returned extras; a missing key sets both the label and the field
     * to null, so the label shows no text. Updating the field keeps the next edit screen prefilled
     * with the new name.
     */
    private void handleNameResult(Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String nickname = bundle.getString("nickname", null);
                nameTextView.setText(nickname);
                this.nickname = nickname;
            }
        }
    }

    /**
     * Decodes in two passes. The first pass only reads the image bounds into options; the second
     * decodes with the factor from calculateInSampleSize for a 480x800 target, so large photos are
     * not loaded at full size.
     */
    private static Bitmap decodeSampledBitmap(String fileName) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fileName, options);
    }

    private String getSexText(int sex) {
        if (sex == -1) {
            return null;
        }
        // Any value other than -1 and 0 shows the women string.
        return getResources().getString(sex == 0 ?
                R.string.person_user_sex_man
                : R.string.person_user_sex_women);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the image path before any activity result is delivered, so camera and crop
        // results still find their file after recreation.
        if (savedInstanceState != null) {
            headImagePath = savedInstanceState.getString("head_image_path");
        }

        setTitleRes(R.string.person_user_setting_text);
        setContentView(R.layout.activity_person_user_setting_view);

        initViews();

        headItemLayout.setOnClickListener(showMenuListener);

        nameItemLayout.setOnClickListener(nameClickListener);

        sexItemLayout.setOnClickListener(genderClickListener);

        ageItemLayout.setOnClickListener(ageClickListener);

        cameraButton.setOnClickListener(cameraClickListener);
        photoButton.setOnClickListener(photoClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // The avatar URL and nickname come from the launching intent, while gender and age come
        // from PrefsHelper, the same values onWebResponse restores after a failed update.
        imageUrl = getIntent().getStringExtra("image_url");
        nickname = getIntent().getStringExtra("nickname");
        genderIndex = PrefsHelper.getUserSex(this);
        ageText = PrefsHelper.getUserAge(this);

        ImageLoader.displayWithProcessor(imageUrl, CircleTransform.getInstance(this), headImageView, R.drawable.person_head_image_none);
        nameTextView.setText(nickname);
        String sexText = getSexText(genderIndex);
        // A gender of -1 or a null stored age leaves those labels as the layout sets them.
        if (sexText != null) {
            sexTextView.setText(sexText);
        }
        if (ageText != null) {
            ageTextView.setText(ageText);
        }

        getLifecycle().addObserver(new PageObserver(this, "32"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("head_image_path", headImagePath);
    }

    @Override
    protected View createDialogViewByTag(String tag) {
        // Each tag builds a new dialog view; unknown tags fall through to the base class.
        if ("change_age_dialog_tag".equals(tag)) {
            final BirthdayChoiceView ageDialog = new BirthdayChoiceView(this);
            ageDialog.bindListeners();
            ageDialog.setSureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("change_age_dialog_tag");
                    // ageText is changed before the server confirms; the confirm dialog's cancel
                    // button, or a failed reply in onWebResponse, restores it from PrefsHelper.
                    ageText = ageDialog.getChoiceResult();
                    showDialog("change_age_confirm_dialog_tag");
                }
            });
            ageDialog.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("change_age_dialog_tag");
                }
            });
            return ageDialog;
        }
        if ("change_age_confirm_dialog_tag".equals(tag)) {
            ConfirmMessageView ageConfirmView = new ConfirmMessageView(this);
            // The message is built from ageText when this view is created, which is why the sure
            // button sets ageText before it shows this dialog.
            ageConfirmView.setMessage(getResources().getString(R.string.change_birthday_confirm_hint, ageText));
            ageConfirmView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("change_age_confirm_dialog_tag");
                    showDialogById(1007);
                    PassportApi.updateBirthday(ageText, taskCallback);
                }
            });
            ageConfirmView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("change_age_confirm_dialog_tag");
                    ageText = PrefsHelper.getUserAge(PersonUserSettingActivity.this);
                }
            });
            return ageConfirmView;
        }
        if ("change_gender_dialog_tag".equals(tag)) {
            final GenderChoiceLayout genderDialog = new GenderChoiceLayout(this);
            genderDialog.setSureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("change_gender_dialog_tag");
                    // Like ageText, genderIndex is set before the request and restored in
                    // onWebResponse if the update fails; gender has no confirm step.
                    genderIndex = genderDialog.getCurrentPosition();
                    showDialogById(1007);
                    PassportApi.updateGender(genderIndex, taskCallback);
                }
            });
            genderDialog.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("change_gender_dialog_tag");
                }
            });
            return genderDialog;
        }
        return super.createDialogViewByTag(tag);
    }

    @Override
    protected void onWebResponse(ResponseData responseData) {
        // Every reply closes the progress dialog first, whatever its code.
        dismissProgressDialog();
        if (ErrorCodes.CHANGE_IMAGE == responseData.code) {
            if (responseData.data != null) {
                ChangeImageResult imageResult = (ChangeImageResult) responseData.data;
                if ("success".equals(imageResult.status)) {
                    // The URL from the server replaces imageUrl and is shown; a CHANGE_IMAGE reply
                    // with null data shows nothing.
                    imageUrl = imageResult.data.url;
                    ImageLoader.displayWithProcessor(imageUrl, CircleTransform.getInstance(this), headImageView, R.drawable.person_head_image_none);
                    Toast.makeText(this, R.string.person_head_upload_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.person_head_upload_fail, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (ErrorCodes.UPDATE_PROFILE == responseData.code) {
            if (responseData.data != null) {
                PostResult postResult = (PostResult) responseData.data;
                if ("success".equals(postResult.status)) {
                    // Both values are saved because age and gender updates share the
                    // UPDATE_PROFILE code; the value that was not edited normally still holds what
                    // PrefsHelper already stores.
                    PrefsHelper.setUserSex(this, genderIndex);
                    PrefsHelper.setUserAge(this, ageText);
                    sexTextView.setText(getSexText(PrefsHelper.getUserSex(this)));
                    ageTextView.setText(ageText);
                    Toast.makeText(this, R.string.person_update_user_info_success, Toast.LENGTH_SHORT).show();
                } else {
                    // On failure both fields are reloaded from PrefsHelper, undoing the value set
                    // before the request.
                    genderIndex = PrefsHelper.getUserSex(this);
                    ageText = PrefsHelper.getUserAge(this);
                    Toast.makeText(this, postResult.message, Toast.LENGTH_SHORT).show();
                }
            } else {
                genderIndex = PrefsHelper.getUserSex(this);
                ageText = PrefsHelper.getUserAge(this);
                Toast.makeText(this, R.string.person_update_user_info_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private Uri getFileUri(File file) {
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider",
                    file
            );
        }
        return Uri.fromFile(file);
    }
}
