// Stand-in for ExoPlayer's package-private transformer Muxer (not served here): the methods that
// PhantomExportTransformers implements and calls.
package com.google.android.exoplayer2.transformer;

import android.os.ParcelFileDescriptor;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.nio.ByteBuffer;

interface Muxer {
    interface Factory {
        Muxer create(String path, String mimeType) throws IOException;

        Muxer create(ParcelFileDescriptor parcelFileDescriptor, String mimeType) throws IOException;

        boolean supportsOutputMimeType(String mimeType);
    }

    boolean supportsSampleMimeType(String mimeType);

    int addTrack(Format format);

    void writeSampleData(int trackIndex, ByteBuffer data, boolean isKeyFrame, long presentationTimeUs);

    void release(boolean forCancellation);
}
