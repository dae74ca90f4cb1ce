/*
 * Declares a public final class that has no fields or methods.
 */
package com.mivorio.dev614192.app765048;

final public class Utils {
}
