/*
 * Constant file extensions, each including its leading dot.
 */
package com.velrelia.launcher.safbridge;

public final class ThumbnailDecoderKt {
    public static final String JPEG_EXTENSION = ".jpg";
    public static final String WEBP_EXTENSION = ".webp";
}
