package com.mivorio.dev614192.app765048;

/**
 * Holder-idiom singleton; the JVM's class initialization makes creation lazy and thread-safe.
 */
public final class SingletonOne {

	// Private constructor prevents instantiation from other classes
	private SingletonOne() { }

	/**
	 * SingletonOneHolder is loaded on the first access to SingletonOneHolder.INSTANCE, not before.
	 */
	static final class SingletonOneHolder {
		public static final SingletonOne INSTANCE = new SingletonOne();
	}

}
