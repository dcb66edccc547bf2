// Stand-in for ExoPlayer's Format (not served here): only the sample MIME type that the export
// muxers read.
package com.google.android.exoplayer2;

public final class Format {
    public final String sampleMimeType;

    public Format(String sampleMimeType) { this.sampleMimeType = sampleMimeType; }
}
