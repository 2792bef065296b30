/*
 * MultiImageView draws a vertical stack of bitmaps that share one position and scale. Touches
 * reach a MultiTouchController, which asks this view for the draggable object and its current
 * position, then reports new positions; setPositionAndScale clamps them to the view bounds. The
 * first image in the stack fixes the scale range, and every later image is given that image's
 * height. A GestureDetector, attached as the touch listener, also watches for horizontal flings.
 * When the view is not zoomed in, a fling tells the registered MultiGuestureListener to move left
 * or right.
 */
package com.rensavan.joke.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.rensavan.joke.intf.MultiGuestureListener;

import java.util.LinkedList;

public class MultiImageView extends android.view.View implements
        MultiTouchController.MultiTouchObjectCanvas<MultiImageView.IMGSource>, View.OnTouchListener,
        GestureDetector.OnGestureListener {
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

    /**
     * Equality depends only on the drawn bitmap; width and height are ignored.
     */
    public class IMGSource {
        /**
         * IMG Source
         */
        private Drawable drawable;

        /**
         * RawWidth
         */
        private int width;

        /**
         * RawHeight
         */
        private int height;

        /**
         * Records the drawable's intrinsic size; addIMGSource later replaces height with the first
         * image's height.
         */
        public IMGSource(Resources res, Bitmap bitmap) {
            drawable = new BitmapDrawable(res, bitmap);
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

        }

        /**
         * Centres the drawable on the shared offset at the shared scale. width / 2 is integer
         * division, so a width of 401 counts as 200 per side. With width 400, scale 2 and dx 360,
         * the bounds run from -40 to 760. The canvas is then moved down by one scaled height, so
         * the next source draws below this one.
         */
        public void draw(Canvas canvas, MultiTouchController.PositionAndScale pas) {
            float dx = pas.getXOff();
            float dy = pas.getYOff();
            float scale = pas.getScale();

            float newMinX = dx - width / 2 * scale;
            float newMinY = dy - height / 2 * scale;
            float newMaxX = dx + width / 2 * scale;
            float newMaxY = dy + height / 2 * scale;

            drawable.setBounds((int) newMinX, (int) newMinY, (int) newMaxX,
                    (int) newMaxY);
            drawable.draw(canvas);
            canvas.translate(0, height * scale);
        }
        public void setHeight(int hei){
        	height = hei;
        }
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof IMGSource)){
			return false;
			}
			else{
				IMGSource other = (IMGSource)o;
				// Compares bitmap identity, not pixels, so two sources wrapping the same Bitmap
				// object count as one in contains().
				return ((BitmapDrawable) drawable).getBitmap() == ((BitmapDrawable) other.drawable).getBitmap();
			}
		}
		
    }

    /**
     * 静态显示高度
     */
    private int staticHeight;

    /**
     * PINCH/DRAG/ROTATE控制
     */
    private MultiTouchController<IMGSource> multiTouchController = new MultiTouchController<IMGSource>(
            this);

    /**
     * Display order from top to bottom. Index 0 is the image whose centre the shared y offset
     * refers to.
     */
    private LinkedList<IMGSource> mSources = new LinkedList<IMGSource>();

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public MultiImageView(Context context) {
        this(context, null);
    }

    /**
     * Clears both the images and the shared position, so the next added image sets the scale range
     * again.
     */
    public void reset() {
        mSources.clear();
        curPositionAndScale = null;
    }

    /**
     * 当前位置
     */
    private MultiTouchController.PositionAndScale curPositionAndScale;

    private int measureWidth;
    private int measureHeight;

    /**
     * 最大和最小缩放比例
     */
    private float maxScale = 15.0F;
    private float minScale = 15.0F;

    private float scale;

    /**
     * 是否触发缩放手势
     */
    private boolean isScale;

    private boolean isClick;
    
    private MultiGuestureListener guestureCallBack;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	boolean isFirst = false;
        // This runs only on the first pass with real dimensions. The sources are taken out and
        // re-added in order, so the first one sets the scale against the measured size.
        if(measureWidth == 0 || measureHeight == 0) {
        	isFirst = true;
        }
        measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        if(isFirst){
        	if(mSources.size() > 0) {
        		
                int size = mSources.size();
                Object[] arr = mSources.toArray();
                mSources.clear();
                for (int i = 0; i < size; i++) {
                    IMGSource tmp = (IMGSource) arr[i];
                    addIMGSource(tmp, i);
                }
            }
        }
    }

    /**
     * A bitmap already shown is ignored. Position 0 rebuilds the stack with the new image first,
     * so its size sets the scale and height for every image after it.
     */
    public void addImageBitmap(Bitmap bitmap, int position) {
        IMGSource tmp = new IMGSource(this.getResources(), bitmap);
        if ( (tmp != null) && (!mSources.contains(tmp))) {
            if(position == 0) {
                Object[] arr = mSources.toArray();
                mSources.clear();
                addIMGSource(tmp, position);
                for(int i = 0, len = arr.length; i < len; i++) {
                    addIMGSource((IMGSource)arr[i], i + 1);
                }
            } else {
                addIMGSource(tmp, position);
            }
        }
    }

    /**
     * Requires either an empty stack or a prior first add, since curPositionAndScale is created
     * only when the stack is empty.
     */
    public void addIMGSource(IMGSource imgSource, int position) {
        // The first image sets the scale range: minScale fits its width to the view, and maxScale
        // is three times that. With a view width of 1080 and an image width of 540, minScale is 2
        // and maxScale is 6. If the scaled height is taller than the view, the y offset is that
        // height; otherwise the image is centred vertically.
        if (mSources.size() == 0) {
            int width = imgSource.width;
            staticHeight = imgSource.height;
            minScale = (float) measureWidth / width;
            maxScale = minScale * 3;

            int virtualHeight = (int) (imgSource.height * minScale);
            curPositionAndScale = new MultiTouchController.PositionAndScale();
            curPositionAndScale.set(measureWidth / 2f,
                    virtualHeight > measureHeight ? virtualHeight : measureHeight
                            / 2f + virtualHeight / 2f, true, minScale, true,
                    minScale, minScale, false, 0f);
        }
        imgSource.setHeight(staticHeight);
        int firstHeight = 0;
        int height = 0;
        int size = mSources.size();
        float scale = curPositionAndScale.getScale();
        // Sums the scaled heights of the images already placed. The loop runs backwards, so
        // firstHeight ends as the scaled height of image 0.
        for(int i = size - 1; i >= 0; i--) {
            firstHeight = (int) (mSources.get(i).height * scale);
            height += firstHeight;
        }
        // While the stack fits inside the view, the offset moves up by half the new image's height
        // to keep the stack centred. It never goes above half the first image's height, so the top
        // of the stack never rises above the view's top edge.
        if(height < measureHeight) {
            int offY = (int) (curPositionAndScale.getYOff() - imgSource.height * scale / 2f);
            if(offY < firstHeight / 2) {
                offY = firstHeight / 2;
            }
            curPositionAndScale.setYOff(offY);
		}
        // An out-of-range position appends instead of throwing.
        if(position < 0 || position > mSources.size()) {
            mSources.add(imgSource);
        } else {
            mSources.add(position, imgSource);
        }
        this.invalidate();
    }

    /**
     * Does nothing on an empty stack.
     */
    public void removeLast() {
        if (mSources.size() == 0) {
            return;
        }
        mSources.removeLast();
        this.invalidate();
    }

    public MultiGuestureListener getGuestureCallBack() {
		return guestureCallBack;
	}

	public void setGuestureCallBack(MultiGuestureListener guestureCallBack) {
		this.guestureCallBack = guestureCallBack;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        boolean result = multiTouchController.onTouchEvent(event);
        return result;
    }

    /**
     * save/restore undoes the per-image translations that IMGSource.draw adds.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int size = mSources.size();
        canvas.save();
        for (int i = 0; i < size; i++) {
        	mSources.get(i).draw(canvas, curPositionAndScale);
        }
        canvas.restore();
    }

    /**
     * Any touch point selects the whole stack, through its first image. An empty stack returns
     * null, so no drag starts.
     */
    @Override
    public IMGSource getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
    Log.v("getDra:","isClick:" + isClick);
        return mSources.size() > 0 ? mSources.get(0) : null;
    }

    /**
     * Gives the controller the current shared state as its starting point, with scale and rotation
     * updates enabled.
     */
    @Override
    public void getPositionAndScale(IMGSource obj,
            MultiTouchController.PositionAndScale objPosAndScaleOut) {
        MultiTouchController.PositionAndScale cur = curPositionAndScale;

        objPosAndScaleOut.set(cur.getXOff(), cur.getYOff(), true,
                cur.getScale(), true, cur.getScaleX(), cur.getScaleY(), true,
                cur.getAngle());
    }

    /**
     * Set position and scale
     */
    @Override
    public boolean setPositionAndScale(IMGSource obj,
            MultiTouchController.PositionAndScale newObjPosAndScale, MultiTouchController.PointInfo touchPoint) {
        // Any movement clears the pending click, so a drag or pinch does not end in performClick.
        isClick &= false;
        isScale |= touchPoint.isMultiTouch();// 是否触发缩放

        scale = newObjPosAndScale.getScale();// 当前缩放因子
        float offX = newObjPosAndScale.getXOff();
        float offY = newObjPosAndScale.getYOff();
        float scaleX = newObjPosAndScale.getScaleX();
        float scaleY = newObjPosAndScale.getScaleY();
        float angle = newObjPosAndScale.getAngle();

        boolean isCheck = false;
        // Notes whether the requested scale was outside the allowed range. In that case the offset
        // stays where it was instead of following the out-of-range gesture.
        isCheck = (scale > maxScale + 0.001f || scale < minScale - 0.001f);

        scale = Math.max(minScale, Math.min(maxScale, scale));// 确保在可缩放范围内
        
        // Uses the narrowest image for the horizontal bounds and the sum of all heights for the
        // vertical extent. All images share the first image's height.
        float width = obj.width * scale;
        float height = 0;
        int size = mSources.size();
        for (int i = 0; i < size; i++) {
            height += mSources.get(i).height;
            width = Math.min(width, mSources.get(i).width * scale);
        }
        height *= scale;
        // 控制左右移动边界
        if (width > measureWidth) {
            if (offX > width / 2f) {
                offX = width / 2f;
            } else if (width / 2f + offX < measureWidth) {
                offX = measureWidth - width / 2f;
            } else {
                if (isCheck) {
                    offX = curPositionAndScale.getXOff();
                }
            }
        } else {
            offX = measureWidth / 2f;
        }

        // 控制上下移动边界
        if (height > measureHeight) {
            if (offY > obj.height * scale / 2) {
                offY = obj.height * scale / 2;
            } else if (offY + height - obj.height * scale / 2 < measureHeight) {
                offY = measureHeight - height + obj.height * scale / 2;
            } else {
                if (isCheck) {
                    offY = curPositionAndScale.getYOff();
                }
            }
        } else {
            offY = measureHeight / 2f - height / 2f + obj.height * scale / 2;
        }

        curPositionAndScale.set(offX, offY, true, scale, true, scaleX, scaleY,
                true, angle);

        this.invalidate();
        return true;
    }

    /**
     * Select an object for dragging. Called whenever an object is found to be
     * under the point (non-null is returned by getDraggableObjectAtPoint())
     * and a drag operation is starting. Called with null when drag op ends.
     */
    @Override
    public void selectObject(IMGSource obj, MultiTouchController.PointInfo touchPoint) {
        // When a drag starts, this records whether the pointer was down. When it ends (obj is
        // null), a single-touch gesture that never moved counts as a click.
        Log.v("selectObject:" + (obj), "isClick" + isClick + "   multi:" + !touchPoint.isMultiTouch());
        if (obj == null) {
            if (isClick && !touchPoint.isMultiTouch()) {
                performClick();
            }
        } else {
            isClick = touchPoint.isDown();
        }
    }

    /**
     * Returns the bitmaps in display order, top to bottom.
     */
    public Bitmap[] getSources() {
    	int size = mSources.size();
    	Bitmap[] bitmaps = new Bitmap[size];
    	for(int i = 0; i < size; i++){
    		bitmaps[i] = ((BitmapDrawable)mSources.get(i).drawable).getBitmap();
    	}
    	return bitmaps;
	}

    private static final int FLING_MIN_DISTANCE = 140;
    private static final int FLING_MIN_VELOCITY = 0;

    /**
     * Every callback here returns false, so the detector reports events as unhandled and they also
     * reach onTouchEvent and the multi-touch controller.
     */
    GestureDetector mGestureDetector = new GestureDetector(this);
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The scale field stays 0 until the first gesture update, so flings work before any zoom. A
     * swipe of more than 140 px with any velocity triggers a move: starting at x 600 and ending at
     * x 400 gives 200, which calls onLeftGuestureMoved.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // 放大状态下不切换
        if (scale > minScale) {
            return false;
        }
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            if (guestureCallBack != null)
            	guestureCallBack.onLeftGuestureMoved();
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            if (guestureCallBack != null)
            	guestureCallBack.onRightGuestureMoved();
        }
        return false;
    }

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
