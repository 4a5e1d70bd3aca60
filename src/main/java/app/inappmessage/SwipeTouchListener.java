/*
 * Turns raw touch events on the banner window into swipe-left, swipe-right and tap callbacks,
 * moving the view with the finger while it drags. Values recorded on ACTION_DOWN are kept in
 * fields and read by the MOVE and UP events of the same gesture. The base callbacks throw, so
 * subclasses must override all three.
 */
package app.inappmessage;

import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	public int startX = 0;
	public int viewWidth;
	public int downX = 0;
	public int downY = 0;
	public int startViewX = 0;
	public boolean draggedLeft = false, draggedRight = false;

	public void onSwipeRight(MotionEvent event) {
		throw (new NullPointerException());
	}

	public void onSwipeLeft(MotionEvent event) {
		throw (new NullPointerException());
	}

	public void onClick() {
		throw (new NullPointerException());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int)event.getRawX();
		int y = (int)event.getRawY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				viewWidth = v.getWidth();
				startX = x;
				downX = x;
				downY = y;
				startViewX = (int)v.getX();
				break;

			case MotionEvent.ACTION_MOVE:
				int newX = (int)v.getX();
				// A finger moving left sets draggedLeft and can end in onSwipeLeft.
				if (startX > x) {
					if (!draggedLeft)
						draggedLeft = true;
					if (v.getWidth() < viewWidth) {
						v.getLayoutParams().width = v.getWidth() - (x - startX);
						v.requestLayout();
					} else if (startViewX - newX > viewWidth / 2) {
						onSwipeLeft(event);
						return true;
					} else if (startViewX - newX > viewWidth / 10 && (event.getEventTime() - event.getDownTime()) < 100) {
						onSwipeLeft(event);
						return true;
					}
					v.setX(v.getX() + (x - startX));
				} else {
					if (!draggedRight)
						draggedRight = true;

					if (Math.abs(startViewX - newX) > viewWidth / 2) {
						onSwipeRight(event);
						return true;
					} else if (Math.abs(startViewX - newX) > viewWidth / 10 && (event.getEventTime() - event.getDownTime()) < 100) {
						onSwipeRight(event);
						return true;
					}
					v.setX(v.getX() + (x - startX));
					v.requestLayout();
				}
				// Each MOVE shifts the view only by the delta since the previous event.
				startX = x;
				break;

			case MotionEvent.ACTION_UP:
				if (draggedLeft) {
					v.setX(0);
					draggedLeft = false;
				}
				if (draggedRight) {
					v.setX(0);
					v.getLayoutParams().width = viewWidth;
					v.requestLayout();
					draggedRight = false;
				}
				// A tap is an up within 2 px of the down position on both axes, so it also fires
				// after a drag that returns to its start.
				if ((Math.abs(downX - x) <= 2) && (Math.abs(downY - y) <= 2)) {
					onClick();
				}
				break;
		}
		return true;
	}
}
