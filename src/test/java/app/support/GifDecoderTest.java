package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;

import org.junit.Test;

public class GifDecoderTest {
  /** A 1x1 GIF with a two-colour global table, a comment and one frame. */
  private static final byte[] GIF = {
    'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
    0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
    0x21, (byte) 0xfe, 5, 'h', 'e', 'l', 'l', 'o', 0,
    0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0,
    0x3b
  };

  @Test
  public void readsFramesAndComment() {
    GifDecoder decoder = new GifDecoder();
    assertEquals(GifDecoder.STATUS_OK, decoder.decodeStream(new ByteArrayInputStream(GIF)));
    assertEquals(1, decoder.getFrameCount());
    assertArrayEquals(new byte[] {0x44, 0x01}, decoder.getFrame(0));
    // A frame index past the last one returns null, not an exception.
    assertNull(decoder.getFrame(1));
    assertEquals("hello", new String(decoder.getComment()));

    // A slow stream hands the bytes over a few at a time.
    GifDecoder slow = new GifDecoder();
    // read hands over at most 2 bytes and available reports 0, so the decoder must loop over short
    // reads instead of trusting one read or available().
    assertEquals(GifDecoder.STATUS_OK, slow.decodeStream(new FilterInputStream(new ByteArrayInputStream(GIF)) {
      @Override
      public int read(byte[] b, int off, int len) throws java.io.IOException {
        return super.read(b, off, Math.min(len, 2));
      }

      @Override
      public int available() {
        return 0;
      }
    }));
    assertEquals(1, slow.getFrameCount());
  }

  @Test
  public void badInputGivesItsError() {
    GifDecoder decoder = new GifDecoder();
    assertEquals(GifDecoder.STATUS_FORMAT_ERROR, decoder.decodeStream(new ByteArrayInputStream("PNG...".getBytes())));
    // A null stream is an open error, not a format error.
    assertEquals(GifDecoder.STATUS_OPEN_ERROR, decoder.decodeStream(null));
    // The stream ends inside the global color table.
    assertEquals(GifDecoder.STATUS_FORMAT_ERROR, decoder.decodeStream(new ByteArrayInputStream(
        new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0})));
    // A transparent frame with neither a global nor a local color table.
    assertEquals(GifDecoder.STATUS_FORMAT_ERROR, decoder.decodeStream(new ByteArrayInputStream(new byte[] {
        'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0,
        0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0,
        0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0, 0x3b})));
    // After the failed decodes no frame is left.
    assertEquals(0, decoder.getFrameCount());
  }
}
