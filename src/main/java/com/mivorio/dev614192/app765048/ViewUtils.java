package com.mivorio.dev614192.app765048;

import android.view.View;

final class ViewUtils {
	private ViewUtils() { }

	/** The view with the given id in the tree under root (root itself included), or null. */
	static View findChildById(final View root, final int id) {
		// findViewById checks root's own id first, then the views below it.
		return root.findViewById(id);
	}
}
