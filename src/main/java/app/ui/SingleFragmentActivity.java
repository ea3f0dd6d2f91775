/*
 * A base activity that hosts one fragment at a time in R.id.container and provides title helpers.
 * Every showFragment variant ends in a single replace transaction. onCreate keeps the intent
 * extras and calls the onExtrasLoaded hook, but only when the intent has extras.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.book.fiction.R;

import d.g.ui.BaseTitleActivity;

public abstract class SingleFragmentActivity extends BaseTitleActivity {

	public void showTitleResId(int titleResId) {
		// A resource id of 0 is ignored, leaving the current title unchanged.
		if (titleResId != 0) {
			setTitleString(getString(titleResId));
		}
	}

	public void showTitle(String title) {
		// A null or empty title falls back to the app name.
		title = TextUtils.isEmpty(title) ? getString(R.string.app_name) : title;
		setTitleString(title);
	}

	protected void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The replace removes whichever fragment is currently in the container.
		transaction.replace(R.id.container, fragment);
		transaction.commit();
	}

	protected void showFragmentWithArgs(Fragment fragment, Bundle args) {
		fragment.setArguments(args);
		showFragment(fragment);
	}

	protected void showFragmentWithInt(Fragment f, String key, int i) {
		Bundle args = new Bundle();
		args.putInt(key, i);
		showFragmentWithArgs(f, args);
	}

	protected void onExtrasLoaded(Bundle extras) {

	}
	protected Bundle extras;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// When the intent has no extras, the extras field stays null and onExtrasLoaded is not
		// called.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				this.extras = extras;
				onExtrasLoaded(extras);
			}
		}
	}
}
