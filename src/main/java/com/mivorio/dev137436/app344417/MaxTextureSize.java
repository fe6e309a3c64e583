/*
 * Unsynchronized static ints that read 0 until something stores them.
 */
package com.mivorio.dev137436.app344417;

/** The GPU's largest bitmap size, recorded by MaxTextureSizeLinearLayout on its first draw. */
public final class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
