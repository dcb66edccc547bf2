/*
 * Wraps the framework muxer so that every Annex-B start code in H.264 and H.265 samples is widened
 * to four bytes before the sample is written. configure installs a muxer factory, and each muxer
 * it creates wraps a FrameworkMuxer. addTrack records, per track, whether the track's sample MIME
 * type is one of those two formats. writeSampleData checks that record to decide whether to pass
 * the sample through normalizeStartCodes. A track must be added before its samples are written,
 * and data for other tracks reaches the framework muxer unchanged.
 */
package com.google.android.exoplayer2.transformer;

import android.os.ParcelFileDescriptor;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Opt-in transformer customizations for export. */
public final class PhantomExportTransformers {

  private PhantomExportTransformers() {}

  /**
   * Enables Annex-B start-code normalisation for H.264 and H.265 tracks before samples are passed
   * to {@link FrameworkMuxer}.
   */
  public static Transformer.Builder configure(Transformer.Builder builder) {
    return builder.setMuxerFactory(
        new Muxer.Factory() {
          // One framework factory backs both create overloads and the output MIME support check.
          private final FrameworkMuxer.Factory factory = new FrameworkMuxer.Factory();

          @Override
          public Muxer create(String path, String mimeType) throws IOException {
            return new NormalizingMuxer(factory.create(path, mimeType));
          }

          @Override
          public Muxer create(ParcelFileDescriptor fd, String mimeType) throws IOException {
            return new NormalizingMuxer(factory.create(fd, mimeType));
          }

          @Override
          public boolean supportsOutputMimeType(String mimeType) {
            return factory.supportsOutputMimeType(mimeType);
          }
        });
  }

  /**
   * Rewrites 3-byte Annex-B NAL start codes to the 4-byte form. Samples already using only 4-byte
   * start codes are returned without a copy. Throws if the sample does not start with a start code
   * or contains an empty NAL unit.
   */
  public static ByteBuffer normalizeStartCodes(ByteBuffer input) {
    // Every read below uses absolute indices, so the input's position is never moved, and an input
    // returned as is stays ready to read.
    int position = input.position();
    int limit = input.limit();
    int firstPrefix = prefixSize(input, position, limit);
    if (firstPrefix == 0) {
      throw new IllegalArgumentException("Video sample has no Annex B prefix");
    }
    // The first pass counts 3-byte prefixes, which sets the output size, and rejects a prefix that
    // ends exactly at the limit.
    int scan = position;
    int threeByteCount = 0;
    while (scan < limit) {
      int prefix = prefixSize(input, scan, limit);
      if (prefix == 0) {
        scan++;
      } else {
        scan += prefix;
        if (scan == limit) {
          throw new IllegalArgumentException("Empty video NAL unit");
        }
        if (prefix == 3) {
          threeByteCount++;
        }
      }
    }
    if (threeByteCount == 0) {
      return input;
    }

    // Each 3-byte prefix grows by one byte; for example, 00 00 01 65 has one such prefix, so the
    // output is 5 bytes: 00 00 00 01 65.
    ByteBuffer output = ByteBuffer.allocateDirect(input.remaining() + threeByteCount);
    int copy = position;
    while (copy < limit) {
      int prefix = prefixSize(input, copy, limit);
      if (prefix == 0) {
        output.put(input.get(copy));
        copy++;
      } else {
        // putInt on a newly allocated buffer is big-endian, so this writes 00 00 00 01 in place of
        // either prefix size.
        output.putInt(1);
        copy += prefix;
      }
    }
    ((Buffer) output).flip();
    return output;
  }

  /**
   * Returns 3 for 00 00 01, 4 for 00 00 00 01, and 0 otherwise; the 3-byte form is checked first,
   * and the bounds checks keep every read below the limit.
   */
  private static int prefixSize(ByteBuffer buffer, int position, int limit) {
    if (position + 2 < limit
        && buffer.get(position) == 0
        && buffer.get(position + 1) == 0) {
      if (buffer.get(position + 2) == 1) {
        return 3;
      }
      if (position + 3 < limit
          && buffer.get(position + 2) == 0
          && buffer.get(position + 3) == 1) {
        return 4;
      }
    }
    return 0;
  }

  private static final class NormalizingMuxer implements Muxer {
    private final Muxer delegate;
    private final SparseBooleanArray annexBTracks = new SparseBooleanArray();

    NormalizingMuxer(Muxer delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean supportsSampleMimeType(String mimeType) {
      return delegate.supportsSampleMimeType(mimeType);
    }

    @Override
    public int addTrack(Format format) {
      int track = delegate.addTrack(format);
      boolean annexB =
          MimeTypes.VIDEO_H264.equals(format.sampleMimeType)
              || MimeTypes.VIDEO_H265.equals(format.sampleMimeType);
      // SparseBooleanArray returns false for keys never put, so a track missing from this map has
      // its samples passed through unchanged.
      annexBTracks.put(track, annexB);
      return track;
    }

    @Override
    public void writeSampleData(
        int trackIndex, ByteBuffer data, boolean isKeyFrame, long presentationTimeUs) {
      delegate.writeSampleData(
          trackIndex,
          annexBTracks.get(trackIndex) ? normalizeStartCodes(data) : data,
          isKeyFrame,
          presentationTimeUs);
    }

    @Override
    public void release(boolean forCancellation) {
      delegate.release(forCancellation);
    }
  }
}
