/*
 * Turns touch events into moves and zooms of one object supplied by a MultiTouchObjectCanvas. A
 * gesture starts when ACTION_DOWN finds an object. Whenever the finger count changes, anchor
 * records the object's current position and scale along with the centre and span of the fingers.
 * Each move then computes the new position and scale from that anchor. Angle and per-axis scale
 * are passed through unchanged.
 */
package com.rensavan.joke.custom;

import android.view.MotionEvent;

/**
 * 拖动和缩放：一个手指拖动对象，两个手指按距离的变化缩放。
 * 位置和缩放由 MultiTouchObjectCanvas 读取和设置。
 */
public class MultiTouchController<T> {

	public interface MultiTouchObjectCanvas<T> {
		/** 触点下可拖动的对象，没有时返回 null */
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		/** 开始拖动时传入对象，拖动结束时传入 null */
		void selectObject(T obj, PointInfo touchPoint);
	}

	public static class PositionAndScale {
		private float xOff, yOff, scale = 1, scaleX = 1, scaleY = 1, angle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			if (updateScale) {
				this.scale = scale;
			}
			if (updateScaleXY) {
				this.scaleX = scaleX;
				this.scaleY = scaleY;
			}
			if (updateAngle) {
				this.angle = angle;
			}
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public void setYOff(float yOff) {
			this.yOff = yOff;
		}

		public float getScale() {
			return scale;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}
	}

	public static class PointInfo {
		private boolean isDown;
		private boolean isMultiTouch;

		public boolean isDown() {
			return isDown;
		}

		public boolean isMultiTouch() {
			return isMultiTouch;
		}
	}

	private final MultiTouchObjectCanvas<T> canvas;
	private final PointInfo point = new PointInfo();
	private final PositionAndScale start = new PositionAndScale();
	private final PositionAndScale next = new PositionAndScale();
	private T selected;
	// 手势开始（或手指数改变）时的触点中心和两指距离
	private float startX, startY, startSpan;
	private float lastX, lastY, lastSpan;

	public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
		this.canvas = canvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// point is the same object handed to every canvas call and is refreshed before each
		// dispatch. On a POINTER_UP the leaving finger no longer counts as multi-touch.
		point.isDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		point.isMultiTouch = event.getPointerCount() > 1 && action != MotionEvent.ACTION_POINTER_UP;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			selected = canvas.getDraggableObjectAtPoint(point);
			if (selected == null) {
				return false;
			}
			canvas.selectObject(selected, point);
			anchor(event, -1);
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Re-anchoring when a finger joins or leaves keeps the object from jumping as the
			// centre and span change.
			anchor(event, -1);
			return selected != null;
		case MotionEvent.ACTION_POINTER_UP:
			// The lifting pointer is still in this event, so its index is skipped.
			anchor(event, event.getActionIndex());
			return selected != null;
		case MotionEvent.ACTION_MOVE:
			if (selected == null) {
				return false;
			}
			float x = center(event, -1, false);
			float y = center(event, -1, true);
			float span = span(event, -1);
			// An unchanged centre and span send nothing to the canvas.
			if (x != lastX || y != lastY || span != lastSpan) {
				lastX = x;
				lastY = y;
				lastSpan = span;
				// Offsets scale around the finger centre. Example: xOff 100, start centre 150 and
				// span 50. A move to centre 170 with span 100 gives ratio 2, so xOff is 170 + (100
				// - 150) * 2 = 70 and the scale is double the start scale. One finger keeps ratio
				// 1 and just drags.
				float ratio = point.isMultiTouch && startSpan > 0 ? span / startSpan : 1;
				next.set(x + (start.getXOff() - startX) * ratio, y + (start.getYOff() - startY) * ratio, true,
						start.getScale() * ratio, true, start.getScaleX(), start.getScaleY(), true,
						start.getAngle());
				canvas.setPositionAndScale(selected, next, point);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (selected == null) {
				return false;
			}
			// selected is cleared before selectObject(null), so later events are ignored until a
			// new ACTION_DOWN finds an object.
			selected = null;
			canvas.selectObject(null, point);
			return true;
		default:
			return selected != null;
		}
	}

	/**
	 * 以当前位置和触点重新开始计算，skip 为将要抬起的手指
	 */
	private void anchor(MotionEvent event, int skip) {
		if (selected != null) {
			canvas.getPositionAndScale(selected, start);
		}
		// last* starts equal to start*, so the first move is compared against the anchor itself.
		startX = lastX = center(event, skip, false);
		startY = lastY = center(event, skip, true);
		startSpan = lastSpan = span(event, skip);
	}

	/**
	 * 未抬起的手指的中心，vertical 时为 y 坐标
	 */
	private static float center(MotionEvent event, int skip, boolean vertical) {
		float sum = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				sum += vertical ? event.getY(i) : event.getX(i);
				n++;
			}
		}
		return sum / n;
	}

	/**
	 * 前两个（未抬起的）手指之间的距离，只有一个手指时为 0
	 */
	private static float span(MotionEvent event, int skip) {
		float[] xy = new float[4];
		int n = 0;
		for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
			if (i != skip) {
				xy[n * 2] = event.getX(i);
				xy[n * 2 + 1] = event.getY(i);
				n++;
			}
		}
		// With one finger the span is 0, which also makes the move ratio fall back to 1.
		return n < 2 ? 0 : (float) Math.hypot(xy[0] - xy[2], xy[1] - xy[3]);
	}
}
