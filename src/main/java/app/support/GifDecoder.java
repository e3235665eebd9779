package app.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Class GifDecoder - Reads a GIF stream and collects the raw image data of each frame.
 */
public class GifDecoder {
	/**
	 * File read status: No errors.
	 */
	public static final int STATUS_OK = 0;
	/**
	 * File read status: Error decoding file (may be partially decoded)
	 */
	public static final int STATUS_FORMAT_ERROR = 1;

	/**
	 * File read status: Unable to open source.
	 */
	public static final int STATUS_OPEN_ERROR = 2;

	protected BufferedInputStream input;

	protected int status;

	protected int frameCount;

	protected int screenWidth, screenHeight;

	protected boolean globalColorTableFlag;
	// global color table used
	protected int transparentIndex;
	// transparent color index in global color table
	protected boolean localColorTableFlag;
	// local color table flag
	protected boolean interlaceFlag;
	// interlace flag
	protected boolean transparencyFlag = false;
	// transparent color in use
	protected int lastDisposalMethod;
	// previous disposal method
	protected int disposalMethod;
	protected int frameX, frameY;
	protected int frameWidth, frameHeight;
	// current frame location
	protected int globalColorTableSize;
	// size of global color table
	protected int pixelAspect;
	// pixel aspect ratio
	protected int[] globalColorTable;
	// global color table
	protected int[] localColorTable;
	// local color table
	protected int[] activeColorTable;
	// active color table
	protected int bgColor;
	// background color
	protected int lastBgColor;
	// previous bg color
	protected int bgColorIndex;
	// background color index
	protected int loopCount = 1;
	// loop count from the Netscape extension
	protected int localColorTableSize;
	// size of local color table
	protected int blockSize = 0;
	// size of the last block read
	protected byte[] blockBuffer = new byte[256];
	// buffer for block data
	protected ArrayList<byte[]> frames;
	// frames read from current file
	private byte[] comment;
	protected int delay = 0;
	// delay in milliseconds

	/**
	 * Reads all remaining data sub-blocks into one array.
	 *
	 * @return the joined block data, or null on failure
	 */
	private byte[] readAllBlocks() {
		// Joins sub-blocks until the zero-length terminator; on a read error the bytes gathered so
		// far are returned.
		int n;
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			// Read all the blocks
			while (true) {
				n = this.readBlock();
				// A zero size marks the end of the sub-blocks; a negative size comes from end of
				// stream.
				if (n <= 0 || this.hasError()) {
					break;
				}
				baos.write(this.blockBuffer, 0, n);
			}
			return baos.toByteArray();
		} catch (java.io.IOException ignored) {
			// ignore
		}
		// Reached only if the byte stream itself throws, which is why callers can get null.
		return null;
	}

	protected boolean hasError() {
		return this.status != STATUS_OK;
	}

	/**
	 * Gets the comment found in the GIF file.  Returns null if none found.
	 *
	 * @return current comment block, or null if none found
	 */
	public byte[] getComment() {
		// Holds the last comment extension read; a later comment replaces an earlier one.
		return this.comment;
	}

	/**
	 * Gets the raw image data of frame n.
	 *
	 * @param n frame index
	 * @return image data of the frame
	 * or null if n is invalid.
	 */
	public byte[] getFrame(int n) {
		// Frames hold the compressed data of each image, not decoded pixels.
		if ((n >= 0) && (n < this.frameCount)) {
			return this.frames.get(n);
		}
		return null;
	}

	/**
	 * Gets the number of frames read from file.
	 *
	 * @return frame count
	 */
	public int getFrameCount() {
		return this.frameCount;
	}

	/**
	 * Resets all state variables for new file.
	 */
	protected void reset() {
		// Only these fields are cleared, so comment, loopCount, delay and the transparency fields
		// keep values from a previous decode.
		this.status = STATUS_OK;
		this.frameCount = 0;
		this.frames = new ArrayList<>();
		this.globalColorTable = null;
		this.localColorTable = null;
	}

	/**
	 * Reads next 8-bit value from input.
	 */
	protected int readByte() {
		int curByte = 0;
		try {
			// At end of stream this returns -1 rather than setting an error; callers treat -1 as
			// an unexpected code or size.
			curByte = this.input.read();
		} catch (IOException e) {
			// On an I/O error the returned value is 0.
			this.status = STATUS_FORMAT_ERROR;
		}
		return curByte;
	}

	/**
	 * Reads GIF image from stream
	 *
	 * @param is InputStream containing GIF file.
	 * @return read status
	 */
	public int decodeStream(InputStream is) {
		// Decoding always starts from a cleared state.
		this.reset();

		if (is != null) {
			// A non-buffered stream is wrapped so the many single-byte reads stay cheap.
			if (!(is instanceof BufferedInputStream)) {
				is = new BufferedInputStream(is);
			}
			this.input = (BufferedInputStream) is;
			this.readHeader();
			if (!this.hasError()) {
				this.readContents();
				if (this.frameCount < 0) {
					this.status = STATUS_FORMAT_ERROR;
				}
			}
		} else {
			this.status = STATUS_OPEN_ERROR;
		}
		// The stream is closed here, including one passed in by the caller.
		if (is != null) {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}

		return this.status;
	}

	/**
	 * Reads next frame image
	 */
	protected void readFrame() {
		// Position and size are little-endian 16-bit values, see readShort.
		this.frameX = this.readShort(); // (sub)image position & size
		this.frameY = this.readShort();
		this.frameWidth = this.readShort();
		this.frameHeight = this.readShort();

		int packed = this.readByte();
		this.localColorTableFlag = (packed & 0x80) != 0; // 1 - local color table flag interlace
		this.interlaceFlag = (packed & 0x40) != 0; // 2 - interlace flag
		// The table size is 2 to the power of the low three bits plus one: 0 gives 2 entries, 7
		// gives 256.
		this.localColorTableSize = 2 << (packed & 7); // 3-5 - sort flag 6-7 - reserved lct size
		int savedColor = 0;

		if (this.localColorTableFlag) {
			this.activeColorTable = this.localColorTable = this.readColorTable(this.localColorTableSize); // read table
		} else {
			this.activeColorTable = this.globalColorTable; // use global table
			// With the global table, a background index equal to the transparent index makes the
			// background fully transparent.
			if (this.bgColorIndex == this.transparentIndex) {
				this.bgColor = 0;
			}
		}

		// The transparent entry is set to 0 while the frame is read and restored afterwards, so
		// the shared table is left unchanged.
		if (this.transparencyFlag && this.activeColorTable != null) {
			savedColor = this.activeColorTable[this.transparentIndex];
			this.activeColorTable[this.transparentIndex] = 0;
		}

		if (this.activeColorTable == null) {
			this.status = STATUS_FORMAT_ERROR; // no color table defined
		}

		if (this.hasError()) {
			return;
		}

		// Only reached with a color table and no error so far.
		byte[] imageData = this.readImageData(); // read pixel data

		if (this.hasError()) {
			return;
		}

		// The count grows only for frames read without error, so getFrame never indexes past the
		// list.
		++this.frameCount;
		this.frames.add(imageData); // add image to frame list

		if (this.transparencyFlag) {
			this.activeColorTable[this.transparentIndex] = savedColor;
		}
		// Moves this frame's disposal and background to the "last" fields and drops the local
		// table.
		this.resetFrame();
	}

	/**
	 * Reads the LZW-compressed image data sub-blocks of a frame.
	 */
	protected byte[] readImageData() {
		// Image data is a code-size byte followed by sub-blocks up to a zero-length one.
		int blockSize;
		// Skip the index code size used for compression
		this.readByte();

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			do {
				blockSize = this.readBlock();
				if (blockSize <= 0 || this.hasError()) {
					break;
				}
				baos.write(this.blockBuffer, 0, blockSize);
			} while (true);

			return baos.toByteArray();
		} catch (java.io.IOException ignored) {
			// ignore
		}

		return null;
	}

	/**
	 * Reads Graphics Control Extension values
	 */
	protected void readGraphicControl() {
		this.readByte(); // block size
		int packed = this.readByte(); // packed fields
		// Disposal method is bits 2 to 4 of the packed byte: 0x08 gives 2.
		this.disposalMethod = (packed & 0x1c) >> 2; // disposal method
		// Method 0 is treated as 1.
		if (this.disposalMethod == 0) {
			this.disposalMethod = 1; // elect to keep old image if discretionary
		}
		this.transparencyFlag = (packed & 1) != 0;
		// The stored value counts hundredths of a second: 5 becomes 50 ms.
		this.delay = this.readShort() * 10; // delay in milliseconds
		// Applies to the next image read; readFrame uses it only while transparencyFlag is set.
		this.transparentIndex = this.readByte(); // transparent color index
		this.readByte(); // block terminator
	}

	/**
	 * Reads GIF file header information.
	 */
	protected void readHeader() {
		// Six bytes: the "GIF" signature and the version, which is not checked.
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) this.readByte();
		}

		if (!id.startsWith("GIF")) {
			this.status = STATUS_FORMAT_ERROR;
			return;
		}

		this.readLogicalScreen(); // logical screen descriptor

		// Color tables are always 256 entries long, so any background index up to 255 can be
		// looked up.
		if (this.globalColorTableFlag && !this.hasError()) {
			this.globalColorTable = this.readColorTable(this.globalColorTableSize); // global color table
			if (this.globalColorTable != null) {
				this.bgColor = this.globalColorTable[this.bgColorIndex];
			}
		}
	}

	/**
	 * Reads next 16-bit value, LSB first
	 */
	protected int readShort() {
		// read 16-bit value, LSB first
		return this.readByte() | this.readByte() << 8;
	}

	/**
	 * Reset per-frame data.
	 */
	protected void resetFrame() {
		this.lastDisposalMethod = this.disposalMethod;
		this.lastBgColor = this.bgColor;
		this.localColorTable = null;
	}

	/**
	 * Reads color table as 256 RGB integer values
	 *
	 */
	protected int[] readColorTable(int ncolors) {
		// Three bytes per color: 256 colors need 768 bytes.
		int nbytes = 3 * ncolors;
		int[] result = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			int count;
			// A single read may return fewer bytes than asked for, as in readBlock.
			while (n < nbytes && (count = this.input.read(c, n, nbytes - n)) != -1) {
				n += count;
			}
		} catch (IOException ignored) {
		}
		// A table cut short by end of stream sets the format error and returns null.
		if (n < nbytes) {
			this.status = STATUS_FORMAT_ERROR;
		} else {
			// Entries past ncolors stay 0, which is transparent black.
			result = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = c[j++] & 0xff;
				int g = c[j++] & 0xff;
				int b = c[j++] & 0xff;
				// Alpha is forced opaque: r=0x12, g=0x34, b=0x56 gives 0xff123456.
				result[i++] = 0xff000000 | r << 16 | g << 8 | b;
			}
		}
		return result;
	}

	/**
	 * Main file parser. Reads GIF content blocks.
	 */
	protected void readContents() {
		// read GIF file content blocks
		boolean done = false;
		// Runs until the trailer byte 0x3b or the first error.
		while (!done && !this.hasError()) {
			int code = this.readByte();
			switch (code) {
				case 0x2C: // image separator
					this.readFrame();
					break;
				case 0x21: // extension
					code = this.readByte();
					switch (code) {
						case 0xf9: // graphics control extension
							this.readGraphicControl();
							break;
						case 0xff: // application extension
							this.readBlock();
							String app = "";
							// The first sub-block of an application extension starts with an
							// 11-character identifier.
							for (int i = 0; i < 11; i++) {
								app += (char) this.blockBuffer[i];
							}
							if (app.equals("NETSCAPE2.0")) {
								this.readNetscapeExtension();
							} else {
								this.skipBlocks(); // don't care
							}
							break;
						case 0xfe:// comment extension
							this.comment = this.readAllBlocks();
							break;
						default: // uninteresting extension
							this.skipBlocks();
					}
					break;
				case 0x3b: // terminator
					done = true;
					break;
				// Zero bytes between blocks are skipped.
				case 0x00: // bad byte, but keep going and see what happens
					break;
				// Any other code, including -1 at end of stream, ends parsing with a format error.
				default:
					this.status = STATUS_FORMAT_ERROR;
			}
		}
	}

	/**
	 * Reads Logical Screen Descriptor
	 */
	protected void readLogicalScreen() {
		// logical screen size
		this.screenWidth = this.readShort();
		this.screenHeight = this.readShort();
		// packed fields
		int packed = this.readByte();
		this.globalColorTableFlag = (packed & 0x80) != 0; // 1 : global color table flag
		// 2-4 : color resolution - 3 bits
		// 5 : gct sort flag
		this.globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
		this.bgColorIndex = this.readByte(); // background color index
		this.pixelAspect = this.readByte(); // pixel aspect ratio
	}

	/**
	 * Reads next variable length block from input.
	 *
	 * @return number of bytes stored in "buffer"
	 */
	protected int readBlock() {
		// A size byte of 0 marks the end of a sub-block sequence; the field keeps it for callers
		// that test for the terminator.
		this.blockSize = this.readByte();
		int n = 0;
		if (this.blockSize > 0) {
			try {
				int count;
				// A single read may return fewer bytes than asked for, so it repeats until the
				// block is full or the stream ends.
				while (n < this.blockSize) {
					count = this.input.read(this.blockBuffer, n, this.blockSize - n);
					if (count == -1) {
						break;
					}
					n += count;
				}
			} catch (IOException ignored) {
			}
			// A block cut short by end of stream is a format error.
			if (n < this.blockSize) {
				this.status = STATUS_FORMAT_ERROR;
			}
		}
		return n;
	}

	/**
	 * Reads the Netscape extension blocks, taking the loop count from them.
	 */
	protected void readNetscapeExtension() {
		do {
			this.readBlock();
			// Sub-block id 1 holds a little-endian loop count: bytes 3 and 0 give 3.
			if (this.blockBuffer[0] == 1) {
				// loop count sub-block
				int b1 = this.blockBuffer[1] & 0xff;
				int b2 = this.blockBuffer[2] & 0xff;
				this.loopCount = b2 << 8 | b1;
			}
		} while (this.blockSize > 0 && !this.hasError());
	}

	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	protected void skipBlocks() {
		// Stops at the zero-length terminator, at end of stream or on error.
		do {
			this.readBlock();
		} while (this.blockSize > 0 && !this.hasError());
	}
}
