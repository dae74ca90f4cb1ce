package com.mivorio.dev614192.app765048;

/**
 * Stand-in: no ad service is built into this app. Placeholder network that, like NullNetwork1,
 * never fills.
 */
final public class BannerNetwork extends NullNetwork1 {
}
