/*
 * Handles touch on the window of bottom-aligned sticky banners and behaves the same as the
 * top-aligned listener. A swipe either way cancels the dialog, and a tap runs the click action and
 * then cancels it. Every path then calls the host's onDismissed to reset the shown flag and image
 * timer.
 */
package app.inappmessage;

import android.view.MotionEvent;

import io.selvedex.sdk.component.IObserver;

public class SwipeDismissRightListener extends SwipeTouchListener {
	public final ActivityDialog dialog;
	public final IObserver observer;
	public final StickyBannerViewFactory host;
	public final Runnable onClickAction;

	public SwipeDismissRightListener(StickyBannerViewFactory host, ActivityDialog dialog, IObserver observer, Runnable onClickAction) {
		super();
		this.host = host;
		this.dialog = dialog;
		this.observer = observer;
		this.onClickAction = onClickAction;
	}

	@Override
	public void onSwipeLeft(MotionEvent event) {
		if (this.dialog != null) {
			this.dialog.cancel();
		}
		host.onDismissed(observer);
	}

	@Override
	public void onSwipeRight(MotionEvent event) {
		if (this.dialog != null) {
			this.dialog.cancel();
		}
		host.onDismissed(observer);
	}

	@Override
	public void onClick() {
		if (onClickAction != null) {
			onClickAction.run();
		}

		if (this.dialog != null) {
			this.dialog.cancel();
		}
		host.onDismissed(observer);
	}
}
