/*
 * Declares an empty public final class in BleManager2's package.
 */
package com.vellenia.blelibrary.core;

public final class BleManager2$$ExternalSyntheticBackport0 {
}
