/*
 * Dialog fragment that shows a progress layout with a message and sizes itself to half the window
 * width, capped at 320 dp. A message set before the view exists is kept in the arguments bundle
 * under "DIALOG_MESSAGE" and applied in onActivityCreated. Later calls to setMessage write
 * straight to the text view. When the dialog is dismissed, the fragment dismisses itself with
 * state loss allowed and then forwards to an optional caller listener.
 */
package app.ui.progress;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.book.fiction.R;

/**
 * 加载框
 */
public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = ProgressDialogFragment.class.getCanonicalName();

    private View progressView;
    private TextView progressText;

    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Installed on the dialog in onActivityCreated. dismissAllowingStateLoss lets the fragment be
     * removed even after the activity has saved its state.
     */
    private DialogInterface.OnDismissListener internalDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ProgressDialogFragment.this.dismissAllowingStateLoss();
            if(dismissListener != null)
                dismissListener.onDismiss(dialog);
        }
    };


    //region 获取该界面的密度 ，并根据密度设置界面该占的比例
    private float getDensity(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        return density;
    }
    public void setDialogWidth(Context context, double per) {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        int windowsWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        // E.g. a 1080 px window and per 0.5 give 540; at density 2.0 the cap is 640, so 540 is
        // kept, while at density 1.5 the cap is 480, so the width becomes 480.
        int width = (int) (windowsWidth * per);
        //最大宽度不超过320dp
        if (width >= 320 * getDensity(context)) {
            width = (int) (320 * getDensity(context));
        }
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
    }
    //endregion

    public void setMessage(int resId) {
        if (progressText != null) {
            progressText.setText(resId);
        } else {
            if (getArguments() == null)
                setArguments(new Bundle());
            // Stored as an int resource id, read back by getInt in onActivityCreated.
            getArguments().putInt("DIALOG_MESSAGE", resId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setOnDismissListener(internalDismissListener);
        // Both reads use the same key; Bundle returns the default when the stored type differs, so
        // a string yields text here and an int resource id yields a value above 0 below.
        String progressTextMessage = getArguments().getString("DIALOG_MESSAGE");
        int progressTextResId = getArguments().getInt("DIALOG_MESSAGE");

        if (TextUtils.isEmpty(progressTextMessage) == false) {
            progressText.setText(progressTextMessage);
        }
        // Resource ids are positive, so 0 means no id was stored.
        if (progressTextResId > 0) {
            progressText.setText(progressTextResId);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 主题设置为提示框、但无标题
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CommunityKanKanDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        progressView = getActivity().getLayoutInflater().inflate(R.layout.community_dialog_progress, null);
        return progressView;
    }

    //界面显示 根据界面的比例,密度  设置界面在当前窗口的比例
    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart because the dialog window exists by then; 0.5 asks for half the window
        // width.
        setDialogWidth(getActivity(), 0.5);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // progressText stays null until this point, which is why an earlier setMessage stores its
        // id in the arguments instead.
        progressText = (TextView) progressView.findViewById(R.id.progress_text);
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }
}
