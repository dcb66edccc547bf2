// Stand-in for ExoPlayer's FrameworkMuxer (not served here): a working MP4 muxer over Android's
// MediaMuxer that starts on the first sample and stops and releases on release.
package com.google.android.exoplayer2.transformer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.ParcelFileDescriptor;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

final class FrameworkMuxer implements Muxer {
    private static final String MP4 = "video/mp4";
    private static final List<String> SAMPLE_TYPES = Arrays.asList(MediaFormat.MIMETYPE_VIDEO_AVC,
            MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_MPEG4, MediaFormat.MIMETYPE_AUDIO_AAC);

    static final class Factory implements Muxer.Factory {
        @Override
        public Muxer create(String path, String mimeType) throws IOException {
            check(mimeType);
            return new FrameworkMuxer(new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
        }

        @Override
        public Muxer create(ParcelFileDescriptor parcelFileDescriptor, String mimeType) throws IOException {
            check(mimeType);
            return new FrameworkMuxer(new MediaMuxer(parcelFileDescriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
        }

        @Override
        public boolean supportsOutputMimeType(String mimeType) { return MP4.equals(mimeType); }

        private void check(String mimeType) {
            if (!supportsOutputMimeType(mimeType)) throw new IllegalArgumentException("Unsupported output MIME type: " + mimeType);
        }
    }

    private final MediaMuxer mediaMuxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean started;

    private FrameworkMuxer(MediaMuxer mediaMuxer) { this.mediaMuxer = mediaMuxer; }

    @Override
    public boolean supportsSampleMimeType(String mimeType) { return SAMPLE_TYPES.contains(mimeType); }

    @Override
    public int addTrack(Format format) {
        MediaFormat mediaFormat = new MediaFormat();
        // Only the MIME type goes into the track format here, unlike ExoPlayer, whose
        // FrameworkMuxer also copies size, rotation, sample rate, channels and codec data from the
        // Format.
        mediaFormat.setString(MediaFormat.KEY_MIME, format.sampleMimeType);
        return mediaMuxer.addTrack(mediaFormat);
    }

    @Override
    public void writeSampleData(int trackIndex, ByteBuffer data, boolean isKeyFrame, long presentationTimeUs) {
        if (!started) {
            mediaMuxer.start();
            started = true;
        }
        info.set(data.position(), data.remaining(), presentationTimeUs, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        mediaMuxer.writeSampleData(trackIndex, data, info);
    }

    @Override
    public void release(boolean forCancellation) {
        try {
            if (started) mediaMuxer.stop();
        } catch (IllegalStateException error) {
            // A cancelled export may leave the muxer unable to finish its file.
            if (!forCancellation) throw error;
        } finally {
            started = false;
            mediaMuxer.release();
        }
    }
}
