/*
 * Decodes a GIF stream on its own thread, reading the header and then image and extension blocks
 * in file order. It stops at the trailer, the end of the stream or stopDecoding. Every frame is
 * drawn onto one full-size canvas array, copied into a new Bitmap and appended with its delay
 * under this object's lock. That lets the synchronized getters be used while decoding still runs.
 * A graphic control extension sets disposal, delay and transparency for the next image only.
 */
package com.rensavan.joke.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF 解码线程：逐帧解码，每解出一帧调用 action.parseOk(true, 已解出的帧数)，
 * 全部解完调用 parseOk(true, -1)，出错时调用 parseOk(false, -1)
 */
public class GifDecoder extends Thread {
	private static final int MAX_CODES = 4096;

	private final InputStream in;
	private final GifAction action;
	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();
	private volatile boolean stopped;

	private int width;
	private int height;
	private int[] globalColors;
	private int[] image;
	// 图形控制扩展：处理方式、延时（毫秒）、透明色序号
	private int dispose;
	private int delay;
	private int transparent = -1;

	public GifDecoder(InputStream in, GifAction action) {
		this.in = new BufferedInputStream(in);
		this.action = action;
	}

	@Override
	public void run() {
		boolean ok;
		try {
			ok = decode();
		} catch (IOException e) {
			ok = false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!stopped) {
			action.parseOk(ok, -1);
		}
	}

	public void stopDecoding() {
		stopped = true;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public synchronized int getFrameCount() {
		return frames.size();
	}

	public synchronized Bitmap getFrame(int index) {
		return frames.get(index);
	}

	/** 第 index 帧的显示时间，毫秒 */
	public synchronized int getDelay(int index) {
		return delays.get(index);
	}

	private boolean decode() throws IOException {
		byte[] header = readBytes(6);
		// Only the GIF signature is checked; the version letters after it are ignored.
		if (!new String(header, "US-ASCII").startsWith("GIF")) {
			return false;
		}
		width = readShort();
		height = readShort();
		int packed = read();
		read(); // 背景色
		read(); // 像素宽高比
		if ((packed & 0x80) != 0) {
			// The low three bits give the table size as 2 << n entries, e.g. 7 gives 256 colors.
			globalColors = readColors(2 << (packed & 7));
		}
		image = new int[width * height];
		// Stopping breaks out between blocks and returns true; run then sends no callback.
		while (!stopped) {
			// in.read gives -1 at the end of the stream. A truncated file still counts as decoded
			// when at least one frame was read.
			int block = in.read();
			if (block == 0x2C) {
				readImage();
			} else if (block == 0x21) {
				readExtension();
			} else {
				// 0x3B 结束，或文件已读完
				return block == 0x3B || !frames.isEmpty();
			}
		}
		return true;
	}

	private void readExtension() throws IOException {
		int label = read();
		byte[] data = readBlock();
		if (label == 0xF9 && data.length >= 4) {
			int packed = data[0] & 0xff;
			dispose = (packed >> 2) & 7;
			// The delay is stored in hundredths of a second, so 10 gives 100 ms.
			delay = ((data[1] & 0xff) | (data[2] & 0xff) << 8) * 10;
			transparent = (packed & 1) != 0 ? data[3] & 0xff : -1;
		}
		// readBlock returns an empty array on the zero-length terminator, which ends the loop.
		while (readBlock().length > 0) {
			// 跳过其余子块
		}
	}

	private void readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = read();
		int[] colors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : globalColors;
		if (colors == null) {
			throw new IOException("no color table");
		}
		int minCodeSize = read();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] block;
		while ((block = readBlock()).length > 0) {
			data.write(block);
		}
		byte[] pixels = lzw(data.toByteArray(), minCodeSize, iw * ih);

		// Disposal 3 needs the canvas as it was before this frame, so it is copied now and put
		// back after the frame is stored.
		int[] before = dispose == 3 ? image.clone() : null;
		boolean interlaced = (packed & 0x40) != 0;
		// 交错存储的行分四遍：从第 0、4、2、1 行开始，每隔 8、8、4、2 行
		int[] passStart = { 0, 4, 2, 1 };
		int[] passStep = { 8, 8, 4, 2 };
		int pass = 0;
		int step = interlaced ? 8 : 1;
		int row = 0;
		for (int i = 0; i < ih; i++) {
			int y = iy + row;
			for (int x = 0; x < iw && y < height; x++) {
				int index = pixels[i * iw + x] & 0xff;
				// Transparent pixels keep the canvas color underneath, and pixels past the logical
				// screen are dropped.
				if (index != transparent && ix + x < width) {
					image[y * width + ix + x] = colors[index];
				}
			}
			row += step;
			// Example for 10 rows: 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9.
			while (interlaced && row >= ih && pass < 3) {
				pass++;
				row = passStart[pass];
				step = passStep[pass];
			}
		}
		synchronized (this) {
			frames.add(Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888));
			delays.add(delay);
		}
		// Disposal 2 clears the frame's area to transparent zero before the next frame; other
		// values leave the canvas as drawn.
		if (dispose == 2) {
			for (int y = iy; y < Math.min(height, iy + ih); y++) {
				for (int x = ix; x < Math.min(width, ix + iw); x++) {
					image[y * width + x] = 0;
				}
			}
		} else if (before != null) {
			image = before;
		}
		// Resetting here makes a control extension apply to one image only.
		dispose = 0;
		delay = 0;
		transparent = -1;
		if (!stopped) {
			action.parseOk(true, frames.size());
		}
	}

	/**
	 * LZW 解码，得到 count 个颜色序号
	 */
	private static byte[] lzw(byte[] data, int minCodeSize, int count) {
		// If the codes run out early, the remaining bytes stay 0, which is color index 0.
		byte[] out = new byte[count];
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		// With minCodeSize 2, clear is 4, end-of-data is 5, the first new code is 6, and codes
		// start 3 bits wide.
		int clear = 1 << minCodeSize;
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1;
		int available = clear + 2;
		int oldCode = -1;
		int first = 0;
		int bits = 0;
		int bitCount = 0;
		int pos = 0;
		int p = 0;
		while (p < count) {
			while (bitCount < codeSize && pos < data.length) {
				// Each byte is placed above the bits already held, so codes are read
				// least-significant bit first.
				bits |= (data[pos++] & 0xff) << bitCount;
				bitCount += 8;
			}
			if (bitCount < codeSize) {
				break;
			}
			int code = bits & ((1 << codeSize) - 1);
			bits >>>= codeSize;
			bitCount -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				available = clear + 2;
				oldCode = -1;
				continue;
			}
			if (code == clear + 1) {
				break;
			}
			if (oldCode == -1) {
				out[p++] = suffix[code];
				oldCode = first = code;
				continue;
			}
			int inCode = code;
			int top = 0;
			// A code not yet in the table is the previous string plus its own first byte. So that
			// byte is pushed and decoding continues from oldCode.
			if (code >= available) {
				stack[top++] = (byte) first;
				code = oldCode;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;
			if (available < MAX_CODES) {
				prefix[available] = (short) oldCode;
				suffix[available] = (byte) first;
				available++;
				// The width grows once the next free code no longer fits, up to 12 bits. After
				// 4096 codes no entries are added until a clear code.
				if (available == 1 << codeSize && codeSize < 12) {
					codeSize++;
				}
			}
			oldCode = inCode;
			// The stack holds the string last byte first, so popping writes it in order.
			while (top > 0 && p < count) {
				out[p++] = stack[--top];
			}
		}
		return out;
	}

	private int[] readColors(int n) throws IOException {
		byte[] rgb = readBytes(n * 3);
		int[] colors = new int[n];
		for (int i = 0; i < n; i++) {
			// Packs each RGB triple into an opaque ARGB int.
			colors[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
		}
		return colors;
	}

	private byte[] readBlock() throws IOException {
		// A block is a length byte followed by that many bytes. Length 0 gives an empty array,
		// which ends a sub-block chain.
		return readBytes(read());
	}

	private byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			int len = in.read(b, off, n - off);
			if (len < 0) {
				throw new IOException("unexpected end of gif");
			}
			off += len;
		}
		return b;
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new IOException("unexpected end of gif");
		}
		return b;
	}

	private int readShort() throws IOException {
		// GIF shorts are little-endian, low byte first.
		return read() | read() << 8;
	}
}
