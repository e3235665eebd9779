package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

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
    assertNull(decoder.getFrame(1));
    assertEquals("hello", new String(decoder.getComment()));
  }

  @Test
  public void badInputGivesItsError() {
    GifDecoder decoder = new GifDecoder();
    assertEquals(GifDecoder.STATUS_FORMAT_ERROR, decoder.decodeStream(new ByteArrayInputStream("PNG...".getBytes())));
    assertEquals(GifDecoder.STATUS_OPEN_ERROR, decoder.decodeStream(null));
    assertEquals(0, decoder.getFrameCount());
  }
}
