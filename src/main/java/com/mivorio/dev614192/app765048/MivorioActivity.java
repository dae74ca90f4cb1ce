package com.mivorio.dev614192.app765048;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

/**
 * Base of every screen: lays out the screen through its setContentView() hook, makes the layout's
 * Toolbar the action bar, shows Up when the parent screen exists, reports page views and passes the
 * lifecycle to the ads.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Flurry is built once per process, before the first screen shows. */
	private static boolean analyticsBuilt;

	/**
	 * Finds, once, the first class named by the screen's parent class names that exists in the app.
	 */
	public static class ParentChecker {
		/**
		 * checked is set before the search, so the names are tried only once; a null result (no
		 * name found) is kept as well.
		 */
		private boolean checked;
		private String parentClassName;

		/** The style name callers pass does not change which parent exists. */
		public boolean isReachable(final MivorioActivity activity, final String style) {
			return getParentClassName(activity) != null;
		}

		String getParentClassName(final MivorioActivity activity) {
			if (!checked) {
				checked = true;
				final String[] names = activity.getParentClassNamesArray();
				if (names != null) {
					// The array order sets the priority: the first name that loads wins.
					for (final String name : names) {
						try {
							Class.forName(name);
							parentClassName = name;
							break;
						} catch (ClassNotFoundException e) {
							// Not in this app; try the next name.
						}
					}
				}
			}
			return parentClassName;
		}
	}

	private final ParentChecker upChecker = new ParentChecker();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static, so Flurry is built only by the first screen created in this process.
		if (!analyticsBuilt) {
			analyticsBuilt = true;
			new FlurryAgent.Builder().withListener(new AnalyticsListener()).build(getApplicationContext(), getString(R.string.flurry_api_key));
		}
		// Must run before findViewById(R.id.toolbar) below; until the layout is set the toolbar
		// cannot be found.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar(findViewById(R.id.toolbar));
			if (isParentReachable()) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		// setStatusBarColor exists only from Lollipop (API 21); older devices keep the theme's
		// status bar.
		if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.getColorAttr(this, R.attr.colorPrimaryDark));
		}
	}

	/**
	 * The screen's views exist only after its own onCreate, so the toolbar colours are handed over
	 * here: the theme's primary colour and the toolbar theme's text colour (-1 when there is none).
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Stays -1 when the theme sets no toolbar_theme (its resource id is 0).
		int textColor = -1;
		final int toolbarThemeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			textColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarThemeId));
		}
		onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), textColor);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.trackPageView(getActivityTypeForAnalytics());
		FallbackManager.start(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		FallbackManager.pause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FallbackManager.stop(this);
	}

	/** Lays out the screen; called from onCreate before the toolbar is set up. */
	protected abstract void setContentView();

	protected void setToolbarTitle(final int titleId) {
		setTitle(titleId);
	}

	/**
	 * The base has no menu items of its own, so the screens' inflated menu is shown as it is.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up opens the parent screen. */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// isParentReachable is false unless a screen overrides it, so Up is handled here only on
		// those screens.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			final Intent intent = new Intent();
			intent.setClassName(this, upChecker.getParentClassName(this));
			// CLEAR_TOP with SINGLE_TOP brings back a parent already in the task and closes the
			// screens above it, rather than stacking a new copy. finish() then closes this screen
			// too.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return null;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	/** A screen that colours the window itself returns true; otherwise the base colours the status bar. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(final int windowColor, final int textColor) {
	}
}
