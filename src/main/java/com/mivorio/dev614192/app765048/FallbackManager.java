/*
 * Tracks a fallback position for ad networks and forwards activity lifecycle calls to each network
 * it holds. All state is static, so every FallbackManager instance shares one index and one set of
 * networks. resetFallbackIndex sets the index to 0. Each getNextFallbackNetwork call advances the
 * index by one and scans the remaining positions up to MAX_FALLBACK_INDEX, then wires up and loads
 * any network it picks. start, pause and stop reach each network field that is not null, in the
 * same fixed order.
 */
package com.mivorio.dev614192.app765048;

import android.app.Activity;
import android.view.View;

final public class FallbackManager implements FallbackHandler {
	private static NullNetwork1 nullNetwork1;
	private static BannerNetwork bannerNetwork;
	private static InterstitialNetwork interstitialNetwork;
	private static OfferwallNetwork offerwallNetwork;
	private static VideoNetwork videoNetwork;
	private static NullNetwork4 nullNetwork4;
	private static RewardedNetwork rewardedNetwork;
	private static NullNetwork3 nullNetwork3;
	private static NullNetwork2 nullNetwork2;
	private static NativeNetwork nativeNetwork;
	/**
	 * Position of the last fallback tried: it is 0 after resetFallbackIndex and rises by one on
	 * every getNextFallbackNetwork call with a non-null root view.
	 */
	private static int fallbackIndex;
	private static NetworkLifecycle primaryNetwork;

	private static final boolean FALLBACK_C = false;
	private static final boolean FALLBACK_D = false;
	private static int FALLBACK_E = -1;
	private static int FALLBACK_F = -1;
	private static int FALLBACK_G = -1;
	private static int FALLBACK_H = -1;
	private static int FALLBACK_I = -1;
	private static int FALLBACK_J = 0;
	private static int FALLBACK_K = -1;
	private static int FALLBACK_L = -1;
	private static int FALLBACK_M = -1;
	private static int FALLBACK_N = -1;
	private static int FALLBACK_O = -1;
	private static int FALLBACK_P = -1;
	private static int FALLBACK_Q = -1;
	private static int FALLBACK_R = -1;
	private static int FALLBACK_S = -1;
	private static int FALLBACK_T = -1;
	private static int FALLBACK_U = -1;
	private static int FALLBACK_V = -1;
	private static int FALLBACK_W = -1;
	private static int FALLBACK_X = -1;
	private static int FALLBACK_Y = -1;
	private static int FALLBACK_Z = -1;
	private static boolean FALLBACK_FLAG = false;

	/**
	 * This evaluates to 9 because FALLBACK_C is false, giving max(0, 9).
	 */
	private static final int MAX_FALLBACK_INDEX = Math.max(FALLBACK_C ? 1 : 0, 9);

	@Override
	public final void resetFallbackIndex() {
		new StringBuilder("resetting mCurrentFallbackIndex from ").append(FallbackManager.fallbackIndex).append(" to 0");
		FallbackManager.fallbackIndex = 0;
	}

	@Override
	public final void getNextFallbackNetwork(final Activity activity, final View rootView) {
		// Returning here leaves fallbackIndex unchanged, so a missing root view does not use up a
		// position.
		if (rootView == null) {
			return;
		}
		AdNetwork nextNetwork = null;

		new StringBuilder("getNextFallbackNetwork - mCurrentFallbackIndex is: ").append(FallbackManager.fallbackIndex);
		new StringBuilder("getNextFallbackNetwork starting from: ").append(FallbackManager.fallbackIndex+1);
		FallbackManager.fallbackIndex++;
		// Search the remaining fallback positions for an enabled network
		for (int i=FallbackManager.fallbackIndex; i<= MAX_FALLBACK_INDEX; i++) {
			// With FALLBACK_C false this test fails for every i, so after a reset the loop runs
			// from 1 to 9 without choosing anything and nextNetwork stays null. A match would
			// store i in fallbackIndex, so the next call would resume after that position.
			if (FALLBACK_C && i == -1) {
				FallbackManager.fallbackIndex = i;
				// The video network is created on its first selection and then reused, and once it
				// exists start, pause and stop reach it too.
				if (videoNetwork == null) {
					videoNetwork = new VideoNetwork();
				}
				nextNetwork = videoNetwork;

				break;
			}
		}

		if (nextNetwork != null) {
			// The chosen network gets this manager as its handler and is marked active before any
			// load is attempted.
			nextNetwork.fallbackHandler = this;
			nextNetwork.active = true;
		}

		if (nextNetwork != null) {
			// The ad loads only if a child with the network's view id is found under rootView.
			// Otherwise the network stays marked active but nothing is loaded.
			final View adView = ViewUtils.findChildById(rootView, nextNetwork.getViewId());
			if (adView != null) {
				nextNetwork.loadAd(activity, adView);
			}
		}

	}

	/**
	 * Each existing network is started with the same activity, and fields that are still null are
	 * skipped rather than created.
	 */
	static void start(final Activity activity) {
		if (primaryNetwork != null) { primaryNetwork.start(activity); }
		if (nullNetwork1   != null) { nullNetwork1.start(activity); }
		if (bannerNetwork != null) { bannerNetwork.start(activity); }
		if (interstitialNetwork != null) { interstitialNetwork.start(activity); }
		if (offerwallNetwork   != null) { offerwallNetwork.start(activity); }
		if (videoNetwork  != null) { videoNetwork.start(activity); }
		if (nullNetwork4   != null) { nullNetwork4.start(activity); }
		if (rewardedNetwork   != null) { rewardedNetwork.start(activity); }
		if (nullNetwork3   != null) { nullNetwork3.start(activity); }
		if (nullNetwork2 != null) { nullNetwork2.start(activity); }
		if (nativeNetwork   != null) { nativeNetwork.start(activity); }
	}

	@SuppressWarnings("EmptyMethod")
	static void clear() { }

	@SuppressWarnings("EmptyMethod")
	static void release() { }

	static void pause(final Activity activity) {
		if (primaryNetwork != null) { primaryNetwork.pause(activity); }
		if (nullNetwork1   != null) { nullNetwork1.pause(activity); }
		if (bannerNetwork != null) { bannerNetwork.pause(activity); }
		if (interstitialNetwork != null) { interstitialNetwork.pause(activity); }
		if (offerwallNetwork   != null) { offerwallNetwork.pause(activity); }
		if (videoNetwork  != null) { videoNetwork.pause(activity); }
		if (nullNetwork4   != null) { nullNetwork4.pause(activity); }
		if (rewardedNetwork   != null) { rewardedNetwork.pause(activity); }
		if (nullNetwork3   != null) { nullNetwork3.pause(activity); }
		if (nullNetwork2 != null) { nullNetwork2.pause(activity); }
		if (nativeNetwork   != null) { nativeNetwork.pause(activity); }
	}

	@SuppressWarnings("EmptyMethod")
	static void reset() { }

	static void stop(final Activity activity) {
		if (primaryNetwork != null) { primaryNetwork.stop(activity); }
		if (nullNetwork1   != null) { nullNetwork1.stop(activity); }
		if (bannerNetwork != null) { bannerNetwork.stop(activity); }
		if (interstitialNetwork != null) { interstitialNetwork.stop(activity); }
		if (offerwallNetwork   != null) { offerwallNetwork.stop(activity); }
		if (videoNetwork  != null) { videoNetwork.stop(activity); }
		if (nullNetwork4   != null) { nullNetwork4.stop(activity); }
		if (rewardedNetwork   != null) { rewardedNetwork.stop(activity); }
		if (nullNetwork3   != null) { nullNetwork3.stop(activity); }
		if (nullNetwork2 != null) { nullNetwork2.stop(activity); }
		if (nativeNetwork   != null) { nativeNetwork.stop(activity); }
	}
}
