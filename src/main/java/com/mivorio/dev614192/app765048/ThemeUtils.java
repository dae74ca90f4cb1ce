package com.mivorio.dev614192.app765048;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
	private ThemeUtils() { }

	/** The colour a theme attribute gives, 0 when the theme has none. */
	static int getColorAttr(final Context context, final int attr) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		final int color = a.getColor(0, 0);
		// recycle() hands the array back for reuse, so it must not be read after this line.
		a.recycle();
		return color;
	}

	/** The resource a theme attribute names, 0 when the theme has none. */
	static int getResourceIdAttr(final Context context, final int attr) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		final int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/**
	 * The wrapper lays themeResId over the theme of the given context; the context itself is left
	 * unchanged.
	 */
	static Context getThemedContext(final Context context, final int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * Gives 0, not a fallback colour, when the theme sets no primary text colour.
	 */
	static int getTextColorPrimary(final Context context) {
		return getColorAttr(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or defaultColor when the theme has none. */
	static int getTextColorSecondary(final Context context, final int defaultColor) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		final int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
