package com.mivorio.dev614192.app765048;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in: no ad service is built into this app. One ad network as FallbackManager drives it;
 * the networks in this app are placeholders that never fill.
 */
public abstract class AdNetwork implements NetworkLifecycle {
	/** Asked for the next network when this one fails to load. */
	FallbackHandler fallbackHandler;
	boolean active;

	protected abstract boolean isReady();

	protected abstract boolean loadAd(Activity activity, View rootView);

	public abstract boolean showAd(Activity activity, ViewGroup rootView, int screenWidth);

	/** The id of the view under the screen's ad container that this network fills. */
	protected abstract int getViewId();

	/**
	 * The lifecycle calls do nothing by default, so a network overrides only those it needs.
	 */
	@Override
	public void start(final Activity activity) { }

	@Override
	public void pause(final Activity activity) { }

	@Override
	public void stop(final Activity activity) { }
}
