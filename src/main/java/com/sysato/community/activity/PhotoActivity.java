/*
 * Full-screen image viewer that pages through a list of image URLs and can save the current one to
 * a download folder. start launches it with a PicturesJson and a directory, and onCreate reads
 * both back. onCreate then fills a ViewPager with one PhotoPageFragment per URL and tracks the
 * visible page in currentIndex. The more button opens a PhotoDetailFragment through
 * createFragment; its download callback uses currentIndex and downloadDir to store the image and
 * reports the outcome in a toast.
 */
package com.sysato.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;
import app.image.ImageLoader;
import com.book.fiction.R;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.sysato.community.fragment.PhotoDetailFragment;
import com.sysato.community.fragment.PhotoPageFragment;
import com.sysato.community.models.PicturesJson;

import java.io.File;
import java.util.List;

public class PhotoActivity extends BaseActivity {

    private PicturesJson pictures;

    private ViewPager viewPager;
    private TextView detailText;

    private List<String> imagePaths;
    private ImageView moreButton;
    /**
     * Base directory from the launch intent. The folder name is appended to it directly, so it
     * needs a trailing separator: "a/" gives "a/downloadImage/".
     */
    private String downloadDir;
    /**
     * Cached once the save folder exists; null means it has not been made yet or the last attempt
     * failed.
     */
    private String downloadImageDir;
    /**
     * Only onPageSelected changes this, so it starts at 0, matching the first page.
     */
    private int currentIndex;

    public static void start(Activity activity, PicturesJson pictures, String dir) {
        // Nothing is launched for a missing or empty image list. The two extra keys must match
        // those read in onCreate.
        if (pictures == null || pictures.images == null || pictures.images.size() == 0) {
            return;
        }
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putExtra("PHOTO_KEY", pictures);
        intent.putExtra("down_load_dir_path", dir);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pictures = bundle.getParcelable("PHOTO_KEY");
            downloadDir = bundle.getString("down_load_dir_path");
        }
        setContentView(R.layout.community_activity_photo_layout);
        moreButton = findViewById(R.id.iv_more_action);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 5 is the id createFragment maps to PhotoDetailFragment.
                showFragment(5);
            }
        });
        viewPager = findViewById(R.id.view_pager);
        detailText = findViewById(R.id.photo_detail);

        imagePaths = pictures.images;
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(getSupportFragmentManager(), imagePaths);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateDetail(position);
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // setCurrentItem fires onPageSelected only when the page actually changes, so the counter
        // for page 0 is set here first. For index 2 of 5, the listener then shows 3 of 5 and sets
        // currentIndex to 2.
        updateDetail(0);
        viewPager.setCurrentItem(pictures.index);
        final PageObserver pageObserver = new PageObserver(this, "49");
        getLifecycle().addObserver(pageObserver);
    }

    private void updateDetail(int position) {

        // Shows a one-based position against the total; position 0 of three images formats 1 and 3
        // into the string.
        detailText.setText(getString(R.string.photo_detail_des, position + 1, imagePaths.size()));
    }

    @Override
    protected androidx.fragment.app.DialogFragment createFragment(int type, Bundle args) {
        switch (type) {
            case 5:
                PhotoDetailFragment fragment = new PhotoDetailFragment();
                fragment.setDownloadListener(downloadListener);
                return fragment;
            default:
                break;
        }

        // Any other type is left to the base activity.
        return super.createFragment(type, args);
    }

    private PhotoDetailFragment.DownloadListener downloadListener
            = new PhotoDetailFragment.DownloadListener() {
        @Override
        public void onDownloadClick() {
            // Checks the index against the list before reading the path.
            if (imagePaths == null || imagePaths.size() <= 0
                    || currentIndex >= imagePaths.size() || currentIndex < 0) {
                return;
            }

            final String imagePath = imagePaths.get(currentIndex);
            // Creates the folder on first use. If mkdirs fails, the field is cleared again so the
            // next tap retries.
            if (downloadImageDir == null) {
                downloadImageDir = downloadDir + "downloadImage/";
                File file = new File(downloadImageDir);
                if (!file.exists() || !file.isDirectory()) {
                    if (!file.mkdirs()) {
                        showToast(getString(R.string.save_photo_mkdir_failed, downloadImageDir));
                        downloadImageDir = null;
                        return;
                    }
                }
            }
            //下载原图
            if (ImageLoader.loadImage(PhotoActivity.this, downloadImageDir, imagePath, new ImageLoader.ImageCallback() {
                @Override
                public void onLoaded(String path, Bitmap bitmap) {
                    // A null bitmap from the callback is reported as a failed save.
                    if (bitmap != null) {
                        showToast(getString(R.string.save_photo_success, downloadImageDir));
                    } else {
                        showToastRes(R.string.save_photo_failed);
                    }
                }
            }) != null) {
                // A non-null return from loadImage is treated as an immediate success, separate
                // from the callback path.
                showToast(getString(R.string.save_photo_success, downloadImageDir));
            }
        }
    };

    private void showToastRes(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each page is a new PhotoPageFragment given its URL under image_key; a null list yields zero
     * pages.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> imageUrls;

        PhotoPagerAdapter(FragmentManager fm, List<String> urls) {
            super(fm);
            imageUrls = urls;
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            String url = imageUrls.get(position);
            Fragment fragment = new PhotoPageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("image_key", url);
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
