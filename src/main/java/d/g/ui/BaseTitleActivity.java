/*
 * Base activity that installs a shared title-bar layout in onCreate and exposes its title, back
 * and right-side views to subclasses. Both the title-bar back button and the hardware back key go
 * through onBackAction, which by default finishes the activity; subclasses can override it and
 * tell the two sources apart by its flag.
 */
package d.g.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;

import com.book.fiction.R;
import com.sysato.kankan.layout.LayoutTitleBase;

public class BaseTitleActivity extends BaseActivity
{
    protected LayoutTitleBase titleBar;

    protected TextView titleView;
    protected TextView backButton;
    protected TextView rightTextView;

    protected void setTitleResource(int resource)
    {
        // Works only after onCreate has run initTitleBar; before that titleView is null.
        titleView.setText(resource);
    }

    protected void setTitleString(String title)
    {
        titleView.setText(title);
    }

    protected void closeActivity()
    {
        finish();
    }

    protected void onBackAction(boolean byBackButton)
    {
        closeActivity();
    }

    private void initTitleBar()
    {
        // The content view is set here during onCreate, so the exposed views exist for any
        // subclass code that runs after super.onCreate.
        this.setContentView(R.layout.community_layout_title_bar);
        this.titleBar = (LayoutTitleBase) findViewById(R.id.title_base);

        this.titleView = this.titleBar.titleView;
        this.backButton = this.titleBar.returnButton;
        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // false marks a tap on the title-bar button, as opposed to true from onKeyDown.
                onBackAction(false);
            }
        });

        this.rightTextView = this.titleBar.otherView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initTitleBar();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press is handled; repeats from holding the key fall through to the
        // default handling, and returning true keeps the system from running its own back
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onBackAction(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
