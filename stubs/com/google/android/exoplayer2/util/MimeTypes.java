// Stand-in for ExoPlayer's MimeTypes (not served here): the two video types that the export reads.
package com.google.android.exoplayer2.util;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";

    private MimeTypes() {}
}
