package com.sysato.community.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.book.fiction.R;

/**
 * The menu of the photo viewer: one action, saving the photo shown, reported to the
 * DownloadListener that PhotoActivity sets.
 */
public class PhotoDetailFragment extends DialogFragment {

    public interface DownloadListener {
        void onDownloadClick();
    }

    private DownloadListener downloadListener;

    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setItems(new CharSequence[]{getString(R.string.menu_save)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (downloadListener != null) {
                            downloadListener.onDownloadClick();
                        }
                    }
                })
                .create();
    }
}
