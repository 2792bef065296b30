/*
 * Builds GIFs in memory with ImageIO and decodes them with GifDecoder, which runs as its own
 * thread and reports through GifAction. gif() writes one solid frame per color with a white last
 * row, a chosen delay and an optional interlace flag. decode() starts the decoder, waits for it,
 * and collects every parseOk report. The tests then check frame count, size, delays, pixel colors,
 * interlaced row order and a failed parse.
 */
package com.rensavan.joke.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderTest {

	/** A GIF of one frame per color, each with its delay in hundredths of a second. */
	static byte[] gif(int width, int height, int[] colors, int[] delays, boolean interlaced) throws Exception {
		// The first GIF writer that ImageIO offers writes a sequence with one image per color.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (int i = 0; i < colors.length; i++) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(colors[i]));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.WHITE);
			// A white last row lets the tests check that the bottom row and the right column land
			// in place.
			g.fillRect(0, height - 1, width, 1);
			g.dispose();
			ImageWriteParam param = writer.getDefaultWriteParam();
			IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
			String format = meta.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
			IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
			// The delay goes into the frame's graphic control extension, counted in hundredths of
			// a second.
			control.setAttribute("delayTime", String.valueOf(delays[i]));
			IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
			// The interlace attribute takes "TRUE" or "FALSE", hence the upper case.
			descriptor.setAttribute("interlaceFlag", String.valueOf(interlaced).toUpperCase());
			// The edited nodes reach the frame's metadata only once the tree is set back.
			meta.setFromTree(format, root);
			writer.writeToSequence(new IIOImage(image, null, meta), param);
		}
		writer.endWriteSequence();
		out.close();
		return bytes.toByteArray();
	}

	static GifDecoder decode(byte[] gif, List<Integer> reports) throws Exception {
		GifDecoder decoder = new GifDecoder(new ByteArrayInputStream(gif), new GifAction() {
			@Override
			public void parseOk(boolean parseStatus, int frameIndex) {
				synchronized (reports) {
					// The list is shared with the decoder thread, so access is synchronized; a
					// failed parse is stored as -100 so it cannot be mistaken for a frame index.
					reports.add(parseStatus ? frameIndex : -100);
				}
			}
		});
		decoder.start();
		// join waits up to 10 seconds for the decoder thread to finish before the test reads its
		// results.
		decoder.join(10000);
		return decoder;
	}

	@Test
	public void framesSizesColorsAndDelays() throws Exception {
		int[] colors = { 0xFF0000, 0x00FF00, 0x0000FF };
		List<Integer> reports = new ArrayList<Integer>();
		GifDecoder decoder = decode(gif(37, 21, colors, new int[] { 10, 25, 7 }, false), reports);
		// One report comes per parsed frame, numbered 1 to 3, and then -1 when decoding ends.
		assertEquals(List.of(1, 2, 3, -1), reports);
		assertEquals(3, decoder.getFrameCount());
		assertEquals(37, decoder.getWidth());
		assertEquals(21, decoder.getHeight());
		// The decoder gives delays in milliseconds, so 10 hundredths become 100 ms.
		int[] delays = { 100, 250, 70 };
		for (int i = 0; i < 3; i++) {
			assertEquals(delays[i], decoder.getDelay(i));
			assertEquals(37, decoder.getFrame(i).getWidth());
			// Frames come back with full alpha added to the written color.
			assertEquals(0xFF000000 | colors[i], decoder.getFrame(i).getPixel(5, 5));
			// Pixel (36, 20) is the last column of the white last row, 37 by 21 less one in each
			// direction.
			assertEquals(0xFFFFFFFF, decoder.getFrame(i).getPixel(36, 20));
		}
	}

	@Test
	public void interlacedRowsLandInPlace() throws Exception {
		List<Integer> reports = new ArrayList<Integer>();
		GifDecoder decoder = decode(gif(9, 13, new int[] { 0x123456 }, new int[] { 5 }, true), reports);
		assertEquals(1, decoder.getFrameCount());
		// An interlaced GIF stores its rows out of order, so rows 0 to 11 in color and row 12 in
		// white show that each row was put back in its place.
		for (int y = 0; y < 12; y++) {
			assertEquals(0xFF123456, decoder.getFrame(0).getPixel(4, y));
		}
		assertEquals(0xFFFFFFFF, decoder.getFrame(0).getPixel(4, 12));
	}

	@Test
	public void notAGifReportsFailure() throws Exception {
		List<Integer> reports = new ArrayList<Integer>();
		GifDecoder decoder = decode("PNG and more".getBytes("US-ASCII"), reports);
		// Bytes that are not a GIF give one failure report and no frames.
		assertEquals(List.of(-100), reports);
		assertTrue(decoder.getFrameCount() == 0);
	}
}
