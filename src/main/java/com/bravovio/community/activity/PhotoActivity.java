/*
 * Full-screen viewer that pages through the image URLs of a PicturesJson, one PhotoPageFragment
 * per page, with a position counter under the pager. start packs the PicturesJson and a download
 * directory into the intent, and onCreate reads them back. The more button opens dialog 5, a
 * SaveDialogFragment whose listener saves the image at currentIndex. The page listener keeps
 * currentIndex in step with the pager.
 */
package com.bravovio.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.community.base.BaseDialogActivity;
import com.bravovio.community.R;
import com.bravovio.community.fragment.PhotoPageFragment;
import com.bravovio.community.fragment.SaveDialogFragment;
import com.bravovio.community.models.PicturesJson;
import com.bravovio.image.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * 图片浏览
 */

public class PhotoActivity extends BaseDialogActivity {
    /**
     * Same list as picturesJson.urls; shared with the adapter and indexed by currentIndex when
     * saving.
     */
    private List<String> imagePaths;
    private ViewPager viewPager;
    private TextView detailText;
    private PicturesJson picturesJson;

    /**
     * 页面index
     */
    private int currentIndex;
    /**
     * 图片保存的目录
     */
    private String saveDirPath;
    /**
     * Base directory from the launch intent; saveDirPath is built from it on the first save.
     */
    private String downloadDirPath;
    private ImageView moreButton;

    private SaveDialogFragment.SaveListener saveListener = new SaveDialogFragment.SaveListener() {
        @Override
        public void onSaveClick() {
            String imagePath = imagePaths.get(PhotoActivity.this.currentIndex);
            // The directory is built and created lazily on the first save, e.g. base/ becomes
            // base/downloadImage/. If mkdirs fails, a toast names the path and saveDirPath is
            // reset to null so the next click tries again.
            if (saveDirPath == null) {
                saveDirPath = downloadDirPath + "downloadImage/";
                File file = new File(saveDirPath);// 把这个目录创建一下
                if (!(file.exists() && file.isDirectory())) {
                    boolean create = file.mkdirs();
                    if (!create) {
                        String error = getString(R.string.save_photo_mkdir_failed, saveDirPath);
                        showToast(error);
                        saveDirPath = null;
                        return;
                    }
                }
            }
            // A non-null returned path triggers the success toast here. The callback separately
            // toasts success for a non-null bitmap and failure otherwise.
            String savePath = ImageLoader.saveImage(PhotoActivity.this, saveDirPath,
                    imagePath, new ImageLoader.SaveCallback() {
                        @Override
                        public void onSaved(String url, Bitmap bitmap) {
                            if (bitmap != null) {
                                String success = getString(R.string.save_photo_success, saveDirPath);
                                showToast(success);
                            } else {
                                showToastResource(R.string.save_photo_failed);
                            }
                        }
                    });
            if (savePath != null) {
                String success = getString(R.string.save_photo_success, saveDirPath);
                showToast(success);
            }
        }
    };

    /**
     * Entry point; the two extra keys must match those read in onCreate.
     */
    public static void start(Activity context, PicturesJson picturesJson, String downloadDirPath) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("PHOTO_KEY", picturesJson);
        intent.putExtra("down_load_dir_path", downloadDirPath);
        context.startActivity(intent);
    }

    @Override
    protected DialogFragment createDialogFragment(int id, Bundle args) {
        DialogFragment fragment = null;
        switch (id) {
            // Id 5 is the one opened by the more button in onCreate.
            case 5:
                SaveDialogFragment saveDialogFragment = new SaveDialogFragment();
                saveDialogFragment.setSaveListener(saveListener);
                fragment = saveDialogFragment;
                break;
            default:
                fragment = super.createDialogFragment(id, args);
                break;
        }
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for the full-screen viewer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            picturesJson = bundle.getParcelable("PHOTO_KEY");
            downloadDirPath = bundle.getString("down_load_dir_path");
        }
        setContentView(R.layout.community_activity_photo_layout);
        moreButton = (ImageView) findViewById(R.id.iv_more_action);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogById(5);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        detailText = (TextView) findViewById(R.id.photo_detail);
        // The adapter gets this same list, so the counter, the pager and the save path all index
        // one list.
        imagePaths = picturesJson.urls;

        PhotoPagerAdapter adapter = new PhotoPagerAdapter(getSupportFragmentManager(), imagePaths);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // currentIndex tracks the selected page so a later save picks the image being
                // shown.
                updateDetail(position);
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Fills the counter for page 0 first. setCurrentItem then fires onPageSelected only if
        // picturesJson.position differs from the current page, which also updates currentIndex; a
        // start at 0 relies on the defaults.
        updateDetail(0);
        viewPager.setCurrentItem(picturesJson.position);
    }

    /**
     * 更新显示文字
     */
    private void updateDetail(int position) {
        // Shows a 1-based page number and the total, e.g. position 2 of 5 images passes 3 and 5 to
        // the format string.
        detailText.setText(getString(R.string.photo_detail_des, position + 1, imagePaths.size()));
    }

    /**
     * Show a toast with the given message.
     */
    private void showToast(String msg) {
        Toast.makeText(PhotoActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    private void showToastResource(int resId) {
        Toast.makeText(PhotoActivity.this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * PagerAdapter
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> imagePaths;

        PhotoPagerAdapter(FragmentManager fm, List<String> imagePaths) {
            super(fm);
            this.imagePaths = imagePaths;
        }

        @Override
        public int getCount() {
            // A null list yields an empty pager.
            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment carrying the URL under image_key; the state adapter
            // may destroy and rebuild page fragments as the user swipes.
            String imagePath = imagePaths.get(position);
            PhotoPageFragment pageFragment = new PhotoPageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("image_key", imagePath);
            pageFragment.setArguments(bundle);
            return pageFragment;
        }
    }
}
