/*
 * Shows one Bitmap loaded from a path or content Uri and redraws it turned by a running total of
 * degrees.
 */
package com.rensavan.joke.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 显示一张图片，并可按角度旋转
 */
public class RotateableImageView extends ImageView {
	private Bitmap source;
	private Bitmap shown;
	private int degrees;

	public RotateableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPath(String path) {
		setSource(BitmapFactory.decodeFile(path));
	}

	public void setUri(Uri uri) {
		try {
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			try {
				setSource(BitmapFactory.decodeStream(in));
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setSource(Bitmap bitmap) {
		source = bitmap;
		// A new image always starts unrotated.
		degrees = 0;
		show();
	}

	public void rotate(int degrees) {
		// The total stays within -359..359; e.g. 270 plus 180 gives 90.
		this.degrees = (this.degrees + degrees) % 360;
		show();
	}

	/**
	 * 旋转后显示的图片
	 */
	public Bitmap getBitmapStream() {
		return shown;
	}

	private void show() {
		if (source == null) {
			shown = null;
		} else {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// Each redraw rotates the untouched source, so repeated turns don't stack resampling.
			// A null source, such as a failed decode, clears the view and makes getBitmapStream
			// return null.
			shown = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}
		setImageBitmap(shown);
	}
}
