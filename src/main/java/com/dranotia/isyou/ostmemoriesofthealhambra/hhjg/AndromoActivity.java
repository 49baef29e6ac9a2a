package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content through the setContentView()
 * hook, makes the layout's toolbar the action bar when the screen enables it, and offers Up where
 * a parent screen can be reached. Once the screen has built its views, onToolbarSwatchReady
 * hands it the toolbar's colours and onDelayedAdLoad follows after the first layout.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Sets the screen's layout (with setContentView(int)).
	 */
	protected abstract void setContentView();

	/**
	 * True when the layout's Toolbar (id toolbar) serves as the action bar.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * True for a screen that shows one item of another screen; Up then goes back to it.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * Class names of the screens that can be this screen's parent, in order of preference.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * True when one of getParentClassNamesArray() is a screen of this app (see ActivityHelper).
	 */
	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * True when the status bar takes the toolbar's colour.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The toolbar's colour and the colour of text on it are known; -1 for a colour the theme does
	 * not give (the text colour then comes from the toolbar theme).
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColour, int bodyTextColour);

	/**
	 * Runs once after the screen's first layout; subclasses load their ads here.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
			setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isUpOffered())
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarColour = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		if (toolbarColour == 0)
			toolbarColour = -1;
		int bodyTextColour = -1;
		int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0)
			bodyTextColour = ThemeUtils.getStyleTextColor(this, toolbarStyle);
		if (getHandleCustomWindowColor() && toolbarColour != -1 && Build.VERSION.SDK_INT >= 21)
			getWindow().setStatusBarColor(toolbarColour);
		onToolbarSwatchReady(toolbarColour, bodyTextColour);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	private boolean isUpOffered() {
		return isDetailActivity() || isParentReachable();
	}

	/**
	 * The screens call this last from onCreateOptionsMenu(Menu), with their items in menu. The
	 * base adds no items of its own; the menu is shown unless hidden is true.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
		return !hidden && super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up (the home item) returns to the first reachable parent screen, or for a detail screen
	 * closes it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isUpOffered()) {
			String parent = ActivityHelper.findParent(this, getParentClassNamesArray());
			if (parent != null) {
				Intent intent = new Intent().setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen's parent can be reached: a parent is reachable when a name of the
	 * screen's getParentClassNamesArray() is an activity of this app.
	 */
	public static class ActivityHelper {
		/**
		 * activity is an AndromoActivity. themeVariant is the caller's theme family ("material");
		 * all screens of this app share it, so it does not change the answer.
		 */
		public boolean isParentReachable(Activity activity, String themeVariant) {
			return findParent(activity, ((AndromoActivity)activity).getParentClassNamesArray()) != null;
		}

		static String findParent(Activity activity, String[] classNames) {
			PackageManager packageManager = activity.getPackageManager();
			for (String className : classNames) {
				try {
					packageManager.getActivityInfo(new ComponentName(activity, className), 0);
					return className;
				}
				catch (PackageManager.NameNotFoundException e) {
					// not an activity of this app: try the next name
				}
			}
			return null;
		}
	}
}
