/*
 * Compose screen for a new post with a title, content, up to nine uploaded images and tags. Tags
 * load through PostApi on a private EventBus created in onAttach, and getTag or onError receives
 * the result on the main thread. A picked image is resolved to a file path, downsampled, written
 * as JPEG to the cache directory and uploaded behind the progress dialog that showDialog(3)
 * builds. The server's returned string is then appended to imagePaths. Unsent text is saved to
 * preferences by confirmQuit and offered back the next time the screen opens, and buildPostContent
 * packs the fields into a Parcelable PostContent.
 */
package com.sysato.community.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.community.models.LoadImageResult;
import com.sysato.community.models.Tags;
import com.bravovio.web.RequestError;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;
import com.zhy.view.flowlayout.FlowLayout2;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;
import d.g.b.forum.PostApi;
import com.bravovio.util.PrefsUtil;
import d.g.b.util.StringUtils;
import app.image.ImageLoader;
import app.ui.progress.ProgressDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 发表帖子
 */
public class SendPostFragment extends BaseFragment {

    /**
     * Created in onCreateView; bindViews looks up every view field from it.
     */
    private View rootView;

    private EditText titleEdit;
    private EditText contentEdit;
    private RecyclerView recyclerView;
    private TagFlowLayout tagLayout;
    private TextView addFlowView;

    private ImageGridAdapter imageAdapter;

    private EventBus eventBus;
    /**
     * Replaced on each tag load; positions from the tag layout's selection index into this list.
     */
    private List<Tags.Data> tags;
    private PostTagAdapter tagAdapter;
    private String title;
    private String content;
    /**
     * Joined ids of the selected tags, rebuilt on every selection change; null until the user
     * selects something.
     */
    private String tagIds;
    /**
     * Server strings of uploaded images. After the first upload, imageAdapter holds this same
     * list, so deleting a tile also removes the image from the post.
     */
    private List<String> imagePaths = new ArrayList<>();
    /**
     * -1 means no preselected tag; otherwise the tag with this id is selected once the tags
     * arrive.
     */
    private int selectedTagId = -1;

    public void confirmQuit() {
        // Both texts are trimmed, so whitespace-only input counts as empty.
        final String titleText = titleEdit.getText().toString().trim();
        final String contentText = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(titleText) && TextUtils.isEmpty(contentText)) {
            // With nothing typed, the stored draft is blanked and the screen closes without
            // asking.
            saveDraft("", "");
            getActivity().finish();
            return;
        }
        // The negative button only closes the dialog and keeps editing; the positive one saves the
        // draft and finishes the activity.
        new AlertDialog.Builder(getContext()).setTitle(R.string.app_name)
                .setMessage(R.string.community_quit_edit_title)
                .setNegativeButton(R.string.community_quit_edit_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.community_quit_edit_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveDraft(titleText, contentText);
                getActivity().finish();
            }
        }).show();
    }

    /**
     * These two keys are read back in onActivityCreated to offer the draft.
     */
    private void saveDraft(String titleText, String contentText) {
        PrefsUtil.putString(getActivity(), "last_post_title", titleText);
        PrefsUtil.putString(getActivity(), "last_post_content", contentText);
    }

    private void clearLastDraft() {
        PrefsUtil.putString(getActivity(), "last_post_title", "");
        PrefsUtil.putString(getActivity(), "last_post_content", "");
    }

    /**
     * Two-pass decode: the first pass reads only the image size, and the second decodes pixels at
     * the computed sample size.
     */
    private static Bitmap decodeSampledBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // The target bound is 480 by 800 pixels.
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Returns 1 when the image fits within the bound; otherwise the larger rounded ratio. Example:
     * 1000x1000 gives round(1000/480)=2 and round(1000/800)=1, so 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            // Rounding means a ratio of 1.4 yields 1, so some images are decoded larger than the
            // bound.
            final int saWidth = Math.round((float) width / reqWidth);
            final int saHeight = Math.round((float) height / reqHeight);
            inSampleSize = Math.max(saWidth, saHeight);
        }
        return inSampleSize;
    }

    ResultListener uploadCallback = new ResultListener() {
        @Override
        public void onResult(ResponseData responseData) {
            // The progress dialog closes first, whatever the outcome.
            dismissProgressDialog();
            // A missing response or payload shows the upload error toast; a payload whose status
            // is not "success" is dropped without a message.
            if (responseData == null || responseData.data == null) {
                Toast.makeText(getActivity(), R.string.community_upload_image_error, Toast.LENGTH_SHORT).show();
                return;
            }
            LoadImageResult loadImageResult = (LoadImageResult) responseData.data;
            if ("success".equals(loadImageResult.status)) {
                imagePaths.add(loadImageResult.data);
                // Hands the adapter the same list, so later adapter removals edit imagePaths
                // directly.
                imageAdapter.setImages(imagePaths);
            }
        }
    };

    /**
     * Reuses the visible progress dialog if there is one, otherwise creates a new one.
     */
    public ProgressDialogFragment showProgressDialog(int dialogId, int messageId, boolean cancelable, DialogInterface.OnDismissListener listener) {
        // Reuses the current dialog only while it is visible; otherwise a new, not yet shown
        // dialog is returned, and showDialog adds it.
        Fragment current = dialogFragment;
        ProgressDialogFragment dialog;
        if (current != null && current.isVisible()) {
            // The cast assumes dialogFragment was last set by this method.
            dialog = (ProgressDialogFragment) dialogFragment;
            dialog.setMessage(messageId);
            dialog.setCancelable(cancelable);
            dialog.setDismissListener(listener);
        } else {
            dialog = new ProgressDialogFragment();
            dialog.setMessage(messageId);
            dialog.setCancelable(cancelable);
            dialog.setDismissListener(listener);
        }
        // Stored so that dismissProgressDialog closes this dialog.
        dialogFragment = dialog;
        return dialog;
    }

    /**
     * Also stores the trimmed texts in the title and content fields, and returns null when either
     * is empty; tagIds may still be null.
     */
    public PostContent buildPostContent() {
        title = titleEdit.getText().toString().trim();
        content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            return null;
        }
        String paths = StringUtils.join(imagePaths);
        return new PostContent(title, content, paths, tagIds);
    }

    /**
     * 删除图片
     */
    private View.OnClickListener deleteImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position set in onBindViewHolder; removeImage subtracts one
            // for the add tile.
            Integer position = (Integer) v.getTag();
            if (position == null) {
                return;
            }
            imageAdapter.removeImage(position);
        }
    };

    /**
     * 选择图片
     */
    private View.OnClickListener pickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Limits the post to nine images.
            if (imagePaths.size() == 9) {
                showToast(R.string.community_send_posts_max_image);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Request code 52 is matched in onActivityResult.
            startActivityForResult(intent, 52);
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getTag(Tags tags) {
        // Each event replaces the list and builds a new adapter, which resets the tag layout's
        // selection.
        this.tags = tags.dataList;
        addFlowView.setVisibility(View.VISIBLE);
        tagAdapter = new PostTagAdapter(this.tags);
        tagLayout.setAdapter(tagAdapter);
        int selectIndex = -1;
        // Finds the index of the tag whose id equals selectedTagId, keeping the last match.
        for (int i = 0; i < this.tags.size(); i++) {
            Tags.Data data = this.tags.get(i);
            if (selectedTagId == data.id) {
                selectIndex = this.tags.indexOf(data);
            }
        }
        // Preselects only when an id was given and it is in the loaded list.
        if (selectedTagId != -1 && selectIndex >= 0) {
            tagAdapter.selectPositions(selectIndex);
        }
    }

    @Override
    protected void bindViews() {
        titleEdit = (EditText) rootView.findViewById(R.id.title);
        contentEdit = (EditText) rootView.findViewById(R.id.content);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        tagLayout = (TagFlowLayout) rootView.findViewById(R.id.flow);
        addFlowView = (TextView) rootView.findViewById(R.id.add_flow);
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super runs bindViews, so the view fields are set before they are used below.
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // When arguments exist but lack the key, Bundle.getInt yields 0, not -1.
            selectedTagId = arguments.getInt("send_posts_selected_tag_id_key");
        }
        // Four columns; the add tile always takes the first cell.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        imageAdapter = new ImageGridAdapter();
        recyclerView.setAdapter(imageAdapter);
        // The reply is posted on this fragment's own bus, registered in onAttach, so getTag
        // receives it.
        PostApi.loadTags(eventBus);

        tagLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {

            @Override
            public void onSelected(Set<Integer> selectPosSet) {
                List<String> ids = new ArrayList<>();
                // The set holds the whole current selection, so tagIds is rebuilt from scratch; an
                // empty set joins an empty list.
                for (int pos : selectPosSet) {
                    Tags.Data data = tags.get(pos);
                    ids.add(String.valueOf(data.id));
                }
                tagIds = StringUtils.join(ids);
            }
        });

        final String lastTitle = PrefsUtil.getString(getActivity(), "last_post_title");
        final String lastContent = PrefsUtil.getString(getActivity(), "last_post_content");
        // A draft is offered if either field was saved non-empty: the negative button fills both
        // fields, and the positive one clears the draft.
        if (!TextUtils.isEmpty(lastTitle) || !TextUtils.isEmpty(lastContent)) {
            new AlertDialog.Builder(getContext()).setTitle(R.string.app_name)
                    .setMessage(R.string.community_resume_last_editing_title)
                    .setNegativeButton(R.string.community_resume_last_editing_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            titleEdit.setText(lastTitle);
                            contentEdit.setText(lastContent);
                        }
                    }).setPositiveButton(R.string.community_resume_last_editing_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    clearLastDraft();
                }
            }).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the image picker are handled; a null intent is skipped.
        if (requestCode == 52 && data != null) {
            try {
                Uri uri = data.getData();
                String scheme = uri.getScheme();
                String path = "";
                // Content URIs are resolved through the media DATA column; file URIs give their
                // path directly.
                if ("content".equals(scheme)) {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        path = cursor.getString(columnIndex);
                        cursor.close();
                    }
                } else if ("file".equals(scheme)) {
                    path = uri.getPath();
                }
                if (path == null) {
                    showToast(R.string.community_upload_image_error);
                    return;
                }
                // Yields null when the file cannot be decoded, and the user then gets the error
                // toast.
                Bitmap bitmap = decodeSampledBitmap(path);
                if (bitmap == null) {
                    showToast(R.string.community_upload_image_error);
                    return;
                }
                // The cache copy keeps the source file name, so picking a file with the same name
                // overwrites the earlier copy.
                File file = new File(getActivity().getCacheDir(), new File(path).getName());
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // Re-encoded as JPEG at quality 70 before the upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    out.close();
                } catch (FileNotFoundException e) {
                    // Only logged; the exists check below turns a failed write into the error
                    // toast.
                    Log.e(ContentValues.TAG, "File is not Found");
                }
                if (!file.exists()) {
                    showToast(R.string.community_upload_image_error);
                    return;
                }
                PostApi.uploadImage(file, uploadCallback);
                // Id 3 makes createDialogFragment return the progress dialog, and uploadCallback
                // dismisses it.
                showDialog(3);
            } catch (Exception e) {
                // Any other failure in this sequence ends with the same error toast.
                e.printStackTrace();
                showToast(R.string.community_upload_image_error);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The bus is created once per instance and reused if the fragment attaches again; onDetach
        // unregisters it.
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        registerEventBus(eventBus);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getBaseActivity()).inflate(R.layout.community_fragment_send_posts, null);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterEventBus(eventBus);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(RequestError error) {
        // Any request error closes the progress dialog.
        dismissProgressDialog();
        switch (error.code) {

        }
    }

    @Override
    protected DialogFragment createDialogFragment(int dialogId) {
        // Only id 3 maps to a dialog; other ids fall back to the base, which returns null.
        switch (dialogId) {
            case 3:
                // The dialog can be cancelled and has no dismiss listener.
                return showProgressDialog(dialogId, R.string.community_send_posts_action_upload_image, true, null);
        }
        return super.createDialogFragment(dialogId);
    }

    private static class PostTagAdapter extends TagAdapter<Tags.Data> {

        private PostTagAdapter(List<Tags.Data> datas) {
            super(datas);
        }

        @Override
        public View getView(FlowLayout2 parent, int position, Tags.Data data) {
            TextView tv = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.community_tag_laytou_tv, parent, false);
            tv.setText(data.name);
            return tv;
        }

        @Override
        public boolean isSelectable(int position, Tags.Data data) {
            // Every tag can be picked; the picks go to onSelected.
            return true;
        }
    }

    private class ImageGridAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        /**
         * The adapter's own empty list until setImages swaps in imagePaths.
         */
        List<String> images = new ArrayList<>();

        private ImageGridAdapter() {

        }

        private void setImages(List<String> images) {
            this.images = images;
            notifyDataSetChanged();
        }

        /**
         * Takes an adapter position; position 0 is the add tile, so the image index is position
         * minus one.
         */
        private void removeImage(int position) {
            if (images.isEmpty()) {
                return;
            }
            images.remove(position - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the add tile (type 1), and every later position is an image (type 2).
            if (position == 0) {
                return 1;
            }
            return 2;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    viewHolder = new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.community_item_forum_posts_add_image, parent, false));
                    break;
                case 2:
                    viewHolder = new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.community_item_forum_posts_image, parent, false));
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 1:
                    holder.itemView.setOnClickListener(pickImageListener);
                    break;
                case 2:
                    ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.iv_image);
                    // Adapter position p shows image p - 1, with def_send_posts as placeholder.
                    ImageLoader.display(images.get(position - 1), imageView, R.drawable.def_send_posts);
                    ImageView deleteView = (ImageView) holder.itemView.findViewById(R.id.iv_delete);
                    deleteView.setTag(position);
                    deleteView.setOnClickListener(deleteImageListener);
                    break;
                default:
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the add tile; for example, three images give four items: the add
            // tile at 0 and images at 1 to 3.
            return images == null ? 0 + 1 : images.size() + 1;
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Parcelable bundle of the post fields; images and tagIds are the joined strings from
     * buildPostContent.
     */
    public static class PostContent implements Parcelable {

        public String title;
        public String content;
        public String images;
        public String tagIds;

        private PostContent(String title, String content, String images, String tagIds) {
            this.title = title;
            this.content = content;
            this.images = images;
            this.tagIds = tagIds;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other would mix up the fields.
         */
        private PostContent(Parcel in) {
            title = in.readString();
            content = in.readString();
            images = in.readString();
            tagIds = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(content);
            dest.writeString(images);
            dest.writeString(tagIds);
        }

        /**
         * Parcelable requires this creator to rebuild instances and arrays from a Parcel.
         */
        public static final Creator<PostContent> CREATOR = new Creator<PostContent>() {
            @Override
            public PostContent createFromParcel(Parcel in) {
                return new PostContent(in);
            }

            @Override
            public PostContent[] newArray(int size) {
                return new PostContent[size];
            }
        };
    }
}
