package com.mivorio.dev614192.app765048;

/**
 * Holder-idiom singleton; the JVM's class initialization makes creation lazy and thread-safe.
 */
public final class SingletonTwo {

	// Private constructor prevents instantiation from other classes
	private SingletonTwo() { }

	/**
	 * SingletonTwoHolder is loaded on the first access to SingletonTwoHolder.INSTANCE, not before.
	 */
	static final class SingletonTwoHolder {
		public static final SingletonTwo INSTANCE = new SingletonTwo();
	}

}
