/*
 * Wraps a SimpleDraweeView in a shadowed layout: the constructor inflates simpledrawee_with_shadow
 * into this LinearLayout and keeps the view with id simpledrawee. Image URLs given to setImageURI
 * are passed on to that inner view.
 */
package com.sysato.comic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class SimpleDraweeViewWithShadow extends LinearLayout {

    private SimpleDraweeView imageView;

    public SimpleDraweeViewWithShadow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.simpledrawee_with_shadow, this);
        imageView = findViewById(R.id.simpledrawee);
    }

    public void setImageURI(String url) {
        imageView.setImageURI(url);
    }

}
