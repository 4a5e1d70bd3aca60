/*
 * Shows a sticky in-app banner as a dialog pinned to the top or bottom of the activity window, and
 * reports its impression and click events to registered observers. createInAppMessage inflates the
 * layout and passes it to showDialog on the UI thread. showDialog binds the text and image, picks
 * a swipe listener and window placement from the alignment, shows the dialog, sends an impression
 * record and only then hands the dialog to the caller's observer. When the image for the current
 * orientation is not yet in memory, setupImage starts a countdown that retries the download on the
 * dao's executor and calls itself again on the UI thread once a result arrives. The imageTimer
 * field is shared by the retry, the click logger and onDismissed, which cancel it and set it to
 * null.
 */
package app.inappmessage;

import app.tracking.Attempt;
import app.tracking.ActionNotifier;

import app.config.AppStateHolder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import event.EventRecord;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickyBannerViewFactory implements MessageViewFactory {
	/**
	 * Every EventRecord built here is sent to each entry in order. The constructor registers the
	 * SDK controller first, so it receives every impression and click.
	 */
	public List<IObserver<EventRecord>> observers;
	public InAppMessageDao dao;
	/**
	 * Non-null only while an image retry countdown is pending. Each stop path cancels the timer
	 * and then sets the field to null, and loadImage on the executor reads that null as the signal
	 * to stop.
	 */
	public CountDownTimer imageTimer;

	public StickyBannerViewFactory(InAppMessageDao dao) {
		observers = new ArrayList<>();
		addObserver(io.selvedex.sdk.configuration.SdkController.Holder.INSTANCE);
		this.dao = dao;
	}

	@Override
	public void createInAppMessage(final Activity activity, final DfnInAppMessage message, final IObserver<ActivityDialog> observer) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// The layout is inflated with no parent because it becomes the dialog's content view.
		// Inflation runs on the calling thread, and everything that touches the window is deferred
		// to the UI thread.
		final View view = inflater.inflate(R.layout.layout_slideup_message, null);

		activity.runOnUiThread(() -> showDialog(activity, view, observer, message));
	}

	/**
	 * Returns at once if the shared flag says another in-app message is up. A NullPointerException
	 * in any step is logged and skips the steps after it, so the caller's observer may never
	 * receive a dialog.
	 */
	private void showDialog(Activity activity, View view, IObserver observer, DfnInAppMessage message) {
		if (AppStateHolder.Holder.INSTANCE.inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
			return;
		}

		try {
			final ActivityDialog dialog = new ActivityDialog(activity);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);

			// Cancel and dismiss both reset state through onDismissed. One close can reach it more
			// than once, so onDismissed has to stay repeatable.
			dialog.setOnCancelListener(di -> onDismissed(observer));

			dialog.setOnDismissListener(di -> onDismissed(observer));
			int orientation = activity.getResources().getConfiguration().orientation;
			boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

			// Orientation decides which bitmap is shown here and which image fields go into the
			// impression record below.
			setupImage(view, isPortrait, message, dialog, activity);

			// The default action only logs. A type of "close" dismisses and logs a click, and the
			// three link types open the URL. Any other value keeps the default, so for example
			// "deeplink" alone does nothing but log on tap.
			Runnable onClickAction = () -> AbxLog.d("StickyBanner : unknown button action", true);
			if ("close".equals(message.getStickBannerClickActionActionType())) {
				onClickAction = () -> dismissDialog(dialog, message);
			} else if ("deeplink_and_close".equals(message.getStickBannerClickActionActionType()) ||
					"weblink".equals(message.getStickBannerClickActionActionType()) ||
					"weblink_and_close".equals(message.getStickBannerClickActionActionType())) {
				onClickAction = () -> handleStickyBannerClick(message, view);
			} else {
                AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + message.getStickBannerClickActionActionType() + "'", true);
			}

			bindText(view, message);
			// Only "top" places the banner at the top with the left listener. Any other value,
			// including null, places it at the bottom with the right listener.
			if ("top".equals(message.getStickyBannerAlign())) {
				Window window = dialog.getWindow();
				window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;
				window.getDecorView().setOnTouchListener(new SwipeDismissLeftListener(this, dialog, observer, onClickAction));

				WindowManager.LayoutParams param = window.getAttributes();
				param.gravity = Gravity.TOP;
				// Clearing the dim flag keeps the activity behind at full brightness.
				// FLAG_NOT_TOUCH_MODAL lets touches outside the banner pass through to the
				// activity.
				param.flags = param.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			} else {
				Window window = dialog.getWindow();
				window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;
				window.getDecorView().setOnTouchListener(new SwipeDismissRightListener(this, dialog, observer, onClickAction));

				WindowManager.LayoutParams param = window.getAttributes();
				param.gravity = Gravity.BOTTOM;
				param.flags = param.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}

			// If the dialog did not come up, no impression is sent and the observer is not told.
			dialog.show();
			if (!dialog.isShowing()) {
				return;
			}

			// The event parameters start from the message's growth-event JSON as a map, or from a
			// new empty map when that step yields nothing.
			Map<String, Object> eventParamMap = Attempt.of(() -> message.growthEventParam)
					.map(DfnGrowthEventParam::getJson)
					.transform(CommonUtils::getMapFromJSONObject)
					.orElseGet(HashMap::new);
			// A campaign id already present in the growth parameters wins over the message's own
			// id.
			if (!eventParamMap.containsKey("abx:gf:campaign_id")) {
				eventParamMap.put("abx:gf:campaign_id", message.getCampaignId());
			}
			eventParamMap.put("abx:gf:event_type", "impression");

			// Image fields are added only when the bitmap for the current orientation is in
			// memory. The size field uses getAllocationByteCount on KitKat and later, which can
			// exceed getByteCount for a reused bitmap.
			if(isPortrait){
				if(message.getPortraitImage() != null){
					eventParamMap.put("abx:gf:image_url", message.getPortraitImageURL());
					eventParamMap.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						eventParamMap.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
					} else {
						eventParamMap.put("abx:gf:image_size", message.getPortraitImage().getByteCount());
					}
				}
			}else {
				if(message.getLandScapeImage() != null){
					eventParamMap.put("abx:gf:image_url", message.getLandscapeImageURL());
					eventParamMap.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						eventParamMap.put("abx:gf:image_size", message.getLandScapeImage().getAllocationByteCount());
					} else {
						eventParamMap.put("abx:gf:image_size", message.getLandScapeImage().getByteCount());
					}
				}
			}

			EventRecord eventRecord = new EventRecord("abx", "in_app_message_action",
					CommonUtils.parseValueWithDataType(eventParamMap, CommonUtils.FixType.PREFIX), 0, 0);
			notifyObservers(eventRecord);

			// The observer receives the dialog only after the impression has been sent.
			observer.update(dialog);
		} catch (NullPointerException e) {
            AbxLog.d("CreateInAppMessage : nullPointerException\n "+ e, true);
		}
	}

	/**
	 * Sends a click record carrying the action id, then opens the action argument with an
	 * ACTION_VIEW intent. A missing handler is only logged, and the action is posted to
	 * ActionNotifier either way. This method does not close the banner: the swipe listener's
	 * onClick cancels the dialog after running it.
	 */
	private void handleStickyBannerClick(final DfnInAppMessage message, final View view) {
		final String url = message.getStickBannerClickOptionActionArg();
		final Intent clickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		Map<String, Object> eventParamMap = Attempt.of(() -> message.growthEventParam)
				.map(DfnGrowthEventParam::getJson)
				.transform(CommonUtils::getMapFromJSONObject)
				.orElseGet(HashMap::new);
		if (!eventParamMap.containsKey("abx:gf:campaign_id")) {
			eventParamMap.put("abx:gf:campaign_id", message.getCampaignId());
		}
		eventParamMap.put("abx:gf:event_type", "click");
		eventParamMap.put("abx:gf:action_id", message.getStickBannerClickActionActionID());
		EventRecord eventRecord = new EventRecord("abx", "in_app_message_action",
				CommonUtils.parseValueWithDataType(eventParamMap, CommonUtils.FixType.PREFIX), 0, 0);
		notifyObservers(eventRecord);

		try {
			view.getContext().startActivity(clickIntent);
		} catch (ActivityNotFoundException e) {
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + url, true);
		}

		ActionNotifier.ActionNotifierHolder.instance.postAction(
				message.getStickBannerClickActionActionID(),
				message.getStickBannerClickActionActionType(),
				message.getStickBannerClickOptionActionArg(),
				true);
	}

	/**
	 * Dismissing first runs the dismiss listener, and so onDismissed, before the click is logged
	 * and the action is posted.
	 */
	private void dismissDialog(ActivityDialog activityDialog, DfnInAppMessage message) {
		activityDialog.dismiss();

		Map<String, Object> eventParamMap = Attempt.of(() -> message.growthEventParam)
				.map(DfnGrowthEventParam::getJson)
				.transform(CommonUtils::getMapFromJSONObject)
				.orElseGet(HashMap::new);
		if (!eventParamMap.containsKey("abx:gf:campaign_id")) {
			eventParamMap.put("abx:gf:campaign_id", message.getCampaignId());
		}
		eventParamMap.put("abx:gf:event_type", "click");
		eventParamMap.put("abx:gf:action_id", message.getStickBannerClickActionActionID());
		EventRecord eventRecord = new EventRecord("abx", "in_app_message_action",
				CommonUtils.parseValueWithDataType(eventParamMap, CommonUtils.FixType.PREFIX), 0, 0);
		notifyObservers(eventRecord);


		ActionNotifier.ActionNotifierHolder.instance.postAction(
				message.getStickBannerClickActionActionID(),
				message.getStickBannerClickActionActionType(),
				message.getStickBannerClickOptionActionArg(),
				true);
	}

	public void addObserver(IObserver<EventRecord> observer) {
		observers.add(observer);
	}

	public void notifyObservers(EventRecord eventRecord) {
		for (IObserver<EventRecord> observer : observers) {
			observer.update(eventRecord);
		}
	}

	/**
	 * The view shows one of three states: a progress layout while loading, the image once the
	 * bitmap exists, or a default placeholder after retries run out.
	 */
	public final void setupImage(View view, final boolean isPortrait, final DfnInAppMessage message, final ActivityDialog dialog, final Activity activity) {
		Bitmap bitmap = isPortrait ? message.getPortraitImage() : message.getLandScapeImage();
		final ImageView imageView = (ImageView) view.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
		final FrameLayout progressbarLayout = (FrameLayout) view.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
		final FrameLayout defaultImageLayout = (FrameLayout) view.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);

		if (bitmap == null) {
			progressbarLayout.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			defaultImageLayout.setVisibility(View.GONE);

			// A 9000 ms countdown that ticks every 3000 ms calls onTick at about 0, 3 and 6 s.
			// That gives up to three download attempts before onFinish at about 9 s.
			imageTimer = new CountDownTimer(9000, 3000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Once the dialog is closed, the remaining ticks do nothing.
					if (dialog == null || !dialog.isShowing()) {
						return;
					}

					// The download runs off the UI thread on the dao's executor.
					dao.executor.submit(() -> loadImage(message, isPortrait, activity, view, dialog));
				}

				@Override
				public void onFinish() {
					if (dialog != null && dialog.isShowing()) {
						activity.runOnUiThread(() -> {
							defaultImageLayout.setVisibility(View.VISIBLE);
							progressbarLayout.setVisibility(View.GONE);
							imageView.setVisibility(View.GONE);
						});

						// image 로딩 실패시 클릭하면 다시시도.
						defaultImageLayout.setOnClickListener(v -> activity.runOnUiThread(() -> setupImage(view, isPortrait, message, dialog, activity)));
					}
					cancel();
				}

				// Runs on the executor. Each time the dao returns a map, its bitmap, URL and
				// downloaded flag are copied into the message for the current orientation, along
				// with the click action. setupImage then runs again on the UI thread and the
				// countdown is stopped.
				private void loadImage(DfnInAppMessage message, boolean isPortrait, Activity activity, View view, ActivityDialog dialog) {
					// Stop once the timer has been cleared.
					CountDownTimer timer = imageTimer;
					if (timer == null) {
						return;
					}

					HashMap<String, Object> result = dao.getImageInfoWithDownload(message.getCampaignId(), isPortrait ? "portrait" : "landscape", true);
					if (result != null) {
						if (isPortrait) {
							message.setPortraitImage((Bitmap) result.get("imageBitmap"));
							message.setPortraitImageURL((String) result.get("imageURL"));
							message.setIsPortraitImageDownloaded((Boolean) result.get("isDownLoaded"));
						} else {
							message.setLandscapeImage((Bitmap) result.get("imageBitmap"));
							message.setLandscapeImageURL((String) result.get("imageURL"));
							message.setIsLandscapeImageDownloaded((Boolean) result.get("isDownLoaded"));
						}
						message.setImageClickAction((String) result.get("clickAction"));

						activity.runOnUiThread(() -> setupImage(view, isPortrait, message, dialog, activity));

						timer = imageTimer;
						if (timer != null) {
							timer.cancel();
							imageTimer = null;
						}
					}
				}
			}.start();
		} else {
			// The bitmap is ready, so any retry still pending is stopped.
			if (imageTimer != null) {
				imageTimer.cancel();
				imageTimer = null;
			}

			progressbarLayout.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			defaultImageLayout.setVisibility(View.GONE);
			imageView.setImageBitmap(bitmap);

			// A click listener is attached only when the image has an action id, and it is given
			// logClickEvent as its callback.
			if (message.getImageClickActionId() != null) {
				imageView.setOnClickListener(new MessageViewFactory.ButtonClickListener(
						message.getCampaignId(),
						message.getImageClickActionId(),
						message.getImageClickActionType(),
						message.getImageClickActionArg(),
						dialog,
						() -> logClickEvent(message), dao));
			}
		}
	}

	/**
	 * Sends a click record with the image's action id. For types that close the banner, such as
	 * "close" or "dont_show_me_today_and_close", it also stops the retry countdown.
	 */
	private void logClickEvent(DfnInAppMessage message) {
		Map<String, Object> eventParamMap = Attempt.of(() -> message.growthEventParam)
				.map(DfnGrowthEventParam::getJson)
				.transform(CommonUtils::getMapFromJSONObject)
				.orElseGet(HashMap::new);
		if (!eventParamMap.containsKey("abx:gf:campaign_id")) {
			eventParamMap.put("abx:gf:campaign_id", message.getCampaignId());
		}
		eventParamMap.put("abx:gf:action_id", message.getImageClickActionId());
		eventParamMap.put("abx:gf:event_type", "click");

		EventRecord eventRecord = new EventRecord("abx", "in_app_message_action",
				CommonUtils.parseValueWithDataType(eventParamMap, CommonUtils.FixType.PREFIX), 0, 0);
		notifyObservers(eventRecord);

		if (("close".equals(message.getImageClickActionType()) ||
				"weblink_and_close".equals(message.getImageClickActionType()) ||
				"deeplink_and_close".equals(message.getImageClickActionType()) ||
				"dont_show_me_today_and_close".equals(message.getImageClickActionType()))) {
			if (imageTimer != null) {
				imageTimer.cancel();
				imageTimer = null;
			}
		}
	}

	/**
	 * Both colors must be strings that Color.parseColor accepts, such as "#RRGGBB"; a malformed
	 * value throws IllegalArgumentException.
	 */
	public final void bindText(View view, DfnInAppMessage message) {
		TextView textView = (TextView) view.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
		textView.setText(message.getBodyText());
		textView.setTextColor(Color.parseColor(message.getBodyTextColor()));

		// Alignment is applied only on API 17 and later. "right" maps to VIEW_END, so it follows
		// the layout direction, and any other value keeps the layout's default.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if ("center".equals(message.getTextAlign())) {
				textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			} else if ("right".equals(message.getTextAlign())) {
				textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
			} else if ("left".equals(message.getTextAlign())) {
				textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			}
		}

		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
		linearLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
	}

	/**
	 * Clears the shared shown flag so the next message can appear, stops any image retry, and
	 * signals the close to the observer with null.
	 */
	public final void onDismissed(IObserver<ActivityDialog> observer) {
		AppStateHolder.Holder.INSTANCE.inAppMessageShown.getAndSet(false);

		if (imageTimer != null) {
			imageTimer.cancel();
			imageTimer = null;
		}

		if (observer != null) {
			observer.update(null);
		}
	}
}
