package com.sysato.community.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.book.fiction.R;

import app.image.ImageLoader;
import uk.co.senab.photoview.PhotoView;

/**
 * Shows a single zoomable image named by the "image_key" argument, with a progress bar until the
 * bitmap arrives.
 */
public class PhotoPageFragment extends BaseFragment {
    PhotoView photoView;
    ProgressBar progressBar;
    String imageKey;

    @Override
    protected void bindViews() {
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, imageKey stays null and is passed to loadAsync unchanged.
            imageKey = bundle.getString("image_key");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.community_fragment_layout_photo_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoView = (PhotoView) view.findViewById(R.id.photo_view);
        progressBar = (ProgressBar) view.findViewById(com.book.fiction.R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        ImageLoader.loadAsync(imageKey, new ImageLoader.ImageCallback() {
            @Override
            public void onLoaded(String s, Bitmap bitmap) {
                // The progress bar is hidden only here, so it stays visible if the callback never
                // runs.
                photoView.setImageDrawable(new BitmapDrawable(bitmap));
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
