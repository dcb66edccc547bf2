// Stand-in for ExoPlayer's Transformer (not served here): its Builder keeps the muxer factory; the
// transcoding engine itself is not rebuilt.
package com.google.android.exoplayer2.transformer;

public final class Transformer {
    public static final class Builder {
        Muxer.Factory muxerFactory = new FrameworkMuxer.Factory();

        Builder setMuxerFactory(Muxer.Factory muxerFactory) {
            this.muxerFactory = muxerFactory;
            return this;
        }
    }

    private Transformer() {}
}
