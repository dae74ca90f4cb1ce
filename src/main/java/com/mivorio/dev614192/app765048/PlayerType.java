package com.mivorio.dev614192.app765048;

/**
 * How the player gets its audio; the service's PLAYER_TYPE extra is this ordinal (0, STREAM).
 */
enum PlayerType {
	/**
	 * A constant placed before STREAM would shift the ordinal 0 that the extra carries.
	 */
	STREAM
}
