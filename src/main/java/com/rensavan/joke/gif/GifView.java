/*
 * Plays a GIF in a View: setGifImage starts a GifDecoder thread that calls parseOk, which posts to
 * the main thread either to show a first-frame cover or to start a loop that reschedules itself by
 * each frame's delay. onDraw draws the current Bitmap scaled to fit and centred. destroy stops the
 * loop and drops the decoder, and posted callbacks check that their decoder is still the current
 * one.
 */
package com.rensavan.joke.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * 显示 GIF 动画：GifDecoder 在后台解码，各帧按各自的延时轮流显示
 */
public class GifView extends View implements GifAction {

	public enum GifImageType {
		/** 全部解码后再显示 */
		WAIT_FINISH,
		/** 第一帧解出后先显示第一帧 */
		COVER
	}

	/**
	 * Lowest delay between frames, in ms: a frame whose delay is 0 still waits 20 ms.
	 */
	private static final int MIN_DELAY = 20;

	private GifDecoder decoder;
	private GifImageType imageType = GifImageType.WAIT_FINISH;
	// 正在显示的帧
	Bitmap current;
	private int frameIndex;
	private final Rect dst = new Rect();

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			GifDecoder d = decoder;
			if (d == null || d.getFrameCount() == 0) {
				return;
			}
			// Wraps the index, so with 3 frames it runs 0, 1, 2, 0; parseOk sets -1 first, so the
			// first run shows frame 0.
			frameIndex = (frameIndex + 1) % d.getFrameCount();
			show(d.getFrame(frameIndex));
			if (d.getFrameCount() > 1) {
				postDelayed(this, Math.max(MIN_DELAY, d.getDelay(frameIndex)));
			}
		}
	};

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(InputStream is) {
		destroy();
		decoder = new GifDecoder(is, this);
		decoder.start();
	}

	public void setGifImageType(GifImageType type) {
		imageType = type;
	}

	/**
	 * 停止解码和播放
	 */
	public void destroy() {
		removeCallbacks(nextFrame);
		if (decoder != null) {
			decoder.stopDecoding();
			decoder = null;
		}
		current = null;
		invalidate();
	}

	/**
	 * 在解码线程中调用
	 */
	@Override
	public void parseOk(boolean parseStatus, final int frameCount) {
		final GifDecoder d = decoder;
		if (!parseStatus || d == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				// A later setGifImage or destroy has replaced this decoder, so its result is
				// ignored.
				if (d != decoder) {
					return;
				}
				if (frameCount == 1 && imageType == GifImageType.COVER) {
					show(d.getFrame(0));
				} else if (frameCount == -1) {
					frameIndex = -1;
					nextFrame.run();
				}
			}
		});
	}

	private void show(Bitmap frame) {
		current = frame;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap frame = current;
		if (frame == null) {
			return;
		}
		// Fits while keeping the aspect ratio: a 50x50 frame in a 200x100 view scales by 2 to
		// 100x100, drawn at (50,0)-(150,100).
		float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
		int w = (int) (frame.getWidth() * scale);
		int h = (int) (frame.getHeight() * scale);
		dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		canvas.drawBitmap(frame, null, dst, null);
	}
}
