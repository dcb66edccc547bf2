/*
 * Robolectric tests of the export muxer that PhantomExportTransformers installs into a Transformer
 * builder, and of its normalizeStartCodes helper. Three-byte H.264 start codes are widened to four
 * bytes, audio samples pass through as they are, and malformed samples are refused.
 */
package com.google.android.exoplayer2.transformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhantomExportTransformersTest {
    @Test
    public void exportMuxerWritesVideoSamplesWithFourByteStartCodes() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.mp4");
        // The test sits in the transformer package so that it can read the builder's
        // package-private muxerFactory field.
        Muxer muxer = PhantomExportTransformers.configure(new Transformer.Builder()).muxerFactory.create(output.getPath(), "video/mp4");
        int video = muxer.addTrack(new Format(MimeTypes.VIDEO_H264));
        int audio = muxer.addTrack(new Format("audio/mp4a-latm"));
        muxer.writeSampleData(video, ByteBuffer.wrap(new byte[] {0, 0, 1, 0x65, 9, 0, 0, 1, 0x41}), true, 0);
        muxer.writeSampleData(audio, ByteBuffer.wrap(new byte[] {0, 0, 1, 7}), true, 0);
        muxer.release(false);
        // The file holds the samples back to back: each 0,0,1 in the 9-byte video sample gains a
        // leading zero, making 11 bytes, and the audio 0,0,1,7 follows unchanged.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 9, 0, 0, 0, 1, 0x41, 0, 0, 1, 7}, Files.readAllBytes(output.toPath()));
    }

    @Test
    public void normalizeStartCodesKeepsFourByteSamplesAndRejectsMalformedOnes() {
        ByteBuffer fourByte = ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x65, 0, 0, 0, 1, 0x41});
        // A sample already in four-byte form comes back as the same buffer object, not a copy.
        assertSame(fourByte, PhantomExportTransformers.normalizeStartCodes(fourByte));
        // Refused because the sample does not begin with a start code.
        assertThrows(IllegalArgumentException.class,
                () -> PhantomExportTransformers.normalizeStartCodes(ByteBuffer.wrap(new byte[] {0x65, 0, 0, 1, 0x41})));
        // Refused because the last start code has no data after it.
        assertThrows(IllegalArgumentException.class,
                () -> PhantomExportTransformers.normalizeStartCodes(ByteBuffer.wrap(new byte[] {0, 0, 1, 0x65, 0, 0, 1})));
    }
}
