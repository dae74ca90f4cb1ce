/*
 * An AdNetwork that never supplies an ad: isReady, loadAd and showAd all return false and
 * getViewId returns 0, whatever arguments they get.
 */
package com.mivorio.dev614192.app765048;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class NullNetwork1 extends AdNetwork {

	@Override
	protected final boolean isReady() { return false; }

	@Override
	protected final boolean loadAd(final Activity activity, final View rootView) { return false; }

	@Override
	final public boolean showAd(final Activity activity, final ViewGroup rootView, final int screenWidth) { return false; }

	@Override
	protected final int getViewId() { return 0; }

}
