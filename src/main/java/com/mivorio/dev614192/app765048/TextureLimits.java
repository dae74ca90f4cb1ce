package com.mivorio.dev614192.app765048;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout on its first
 * draw; 0 until then.
 */
final class TextureLimits {
	private TextureLimits() { }

	/**
	 * Both stay 0 until recorded, so readers must treat 0 as no known limit.
	 */
	static int maxWidth;
	static int maxHeight;
}
