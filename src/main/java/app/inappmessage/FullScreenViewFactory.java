/*
 * Turns a DfnInAppMessage into a full-screen dialog. createInAppMessage picks a layout and posts
 * showDialog to the UI thread, which wires up the image, buttons, text and close button, shows the
 * dialog and hands it to the callback. Impressions and clicks become EventRecords sent to each
 * registered observer, starting with the SdkController instance added in the constructor. When the
 * bitmap for the current orientation is missing, loadImage runs a retry timer that downloads
 * through dao and redraws on success. The shared inAppMessageShown flag makes showDialog drop a
 * message, and onDialogClosed clears that flag, stops the retry timer and passes null to the
 * callback.
 */
package app.inappmessage;

import app.config.AppStateHolder;
import event.EventRecord;
import app.tracking.Attempt;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and shows the full-screen in-app message dialog and reports impression and click events
 * to its observers. imageRetryTimer holds at most one image-retry timer, shared by every
 * dialog this instance shows.
 */
public class FullScreenViewFactory implements MessageViewFactory {

  /**
   * Supplies the executor that image downloads run on and the download call itself, and is passed
   * to each ButtonClickListener for actions that store state.
   */
  public InAppMessageDao dao;
  /**
   * Set in loadImage and set back to null by whichever runs first: fetchImage, the image-present
   * branch, a closing click or onDialogClosed. fetchImage reads null as a sign to stop.
   */
  public CountDownTimer imageRetryTimer;
  /**
   * Notified in insertion order. Duplicates are kept, so an observer added twice receives each
   * event twice.
   */
  public List<IObserver<EventRecord>> observers = new ArrayList<>();

  /**
   * Registers the SDK controller first, so it receives each event before any observer added later.
   */
  public FullScreenViewFactory(InAppMessageDao dao) {
    addObserver(SdkController.Holder.INSTANCE);
    this.dao = dao;
  }

  @Override
  public void createInAppMessage(Activity activity, DfnInAppMessage message, IObserver<ActivityDialog> callback) {
    View viewToInflate;
    LayoutInflater inflater = activity.getLayoutInflater();
    // Any layout value other than image and scrollable_image, including image_and_text, gets the
    // image-with-text layout. getLayout() must be non-null because equals is called on it.
    if (message.getLayout().equals("image")) {
      viewToInflate = inflater.inflate(R.layout.layout_full_message_image, null);
    } else if (message.getLayout().equals("scrollable_image")) {
      viewToInflate = inflater.inflate(R.layout.layout_full_message_scrollable_image, null);
    } else {
      viewToInflate = inflater.inflate(R.layout.layout_full_message_image_with_text, null);
    }

    // Inflation happens on the caller's thread. Everything that touches the dialog runs on the UI
    // thread.
    activity.runOnUiThread(() -> showDialog(activity, viewToInflate, callback, message));
  }

  private void showDialog(Activity activity, View viewToInflate, IObserver<ActivityDialog> callback, DfnInAppMessage message) {
    // This class only ever sets the flag back to false. If it is already set, the message is
    // dropped and the callback is never called.
    if (AppStateHolder.Holder.INSTANCE.inAppMessageShown.get()) {
      AbxLog.d("InAppMessage already shown", true);
      return;
    }
    // Any exception while building is logged and the callback is not updated. That includes the
    // IllegalArgumentException that Color.parseColor throws for an unknown colour string.
    try {
      // Theme_Light with no title bar makes the dialog fill the window.
      final ActivityDialog dialog = new ActivityDialog(activity, android.R.style.Theme_Light);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(viewToInflate);

      // Cancel and dismiss both call onDialogClosed(callback). A cancel is followed by a
      // dismissal, so onDialogClosed(callback) can run more than once for one dialog.
      dialog.setOnCancelListener((dialog1) -> {
        onDialogClosed(callback);
      });
      dialog.setOnDismissListener((dialog1) -> {
        onDialogClosed(callback);
      });
      // Orientation is read once here, so loadImage and the impression event both use the image
      // for the orientation at show time.
      boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      // Runs before the dialog is shown. Timer ticks skip the download while the dialog is not
      // showing.
      loadImage(viewToInflate, isPortrait, message, dialog, activity);

      int buttonNumber = message.getNumberOfButtons();

      // 0 hides both button rows. 1 shows the single row, styled from button index 0. 2 shows the
      // dual row, styled from indexes 0 and 1. Any other count hides both rows and logs an error.
      switch (buttonNumber) {
        case 0:
          hideButtons(viewToInflate);
          break;
        case 1:
          LinearLayout singleLayout = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single));
          LinearLayout dualLayout = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual));
          dualLayout.setVisibility(View.GONE);
          singleLayout.setVisibility(View.VISIBLE);
          Button button1 = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single));
          styleButton(dialog, button1, message, 0);
          break;
        case 2:
          setupButtons(viewToInflate, dialog, message, activity);
          break;
        default:
          hideButtons(viewToInflate);
          AbxLog.e("createInAppMessage: Invalid button number!", true);
          break;
      }

      // Title and body are filled only when the layout is exactly image_and_text.
      if (message.getLayout().equals("image_and_text")) {
        setupTextContent(viewToInflate, message);
      }
      setupCloseButton(viewToInflate, dialog, message, callback);
      // The impression is sent before the callback receives the dialog.
      showAndTrackImpression(dialog, message, isPortrait);
      callback.update(dialog);
    } catch (Exception ex) {
      AbxLog.e("createInAppMessage: " + Arrays.toString(ex.getStackTrace()) + "\n" + ex, true);
    }
  }

  /**
   * Shows the dual row, hides the single row, and styles the two buttons from message indexes 0
   * and 1.
   */
  public void setupButtons(View viewToInflate, final ActivityDialog dialog, DfnInAppMessage message, Activity activity) {
    LinearLayout singleLayout = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single));
    LinearLayout dualLayout = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual));
    dualLayout.setVisibility(View.VISIBLE);
    singleLayout.setVisibility(View.GONE);
    Button button1 = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first));
    Button button2 = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second));

    styleButton(dialog, button1, message, 0);
    styleButton(dialog, button2, message, 1);
  }

  /**
   * Text colour, a 5-pixel border and the fill all come from strings parsed by Color.parseColor,
   * which throws on an unknown format. The click listener carries out the action for this index,
   * then runs onButtonClicked to record the click.
   */
  public void styleButton(ActivityDialog dialog, Button button, DfnInAppMessage message, int buttonNumber) {
    button.setText(message.getButtonText(buttonNumber));
    button.setTextColor(Color.parseColor(message.getButtonTextColor(buttonNumber)));

    GradientDrawable shape = new GradientDrawable();
    shape.setShape(GradientDrawable.RECTANGLE);
    shape.setStroke(5, Color.parseColor(message.getButtonBoarderColor(buttonNumber)));
    shape.setColor(Color.parseColor(message.getButtonBackgroundColor(buttonNumber)));

    // setBackground exists from API 16; older devices use setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      button.setBackground(shape);
    } else {
      button.setBackgroundDrawable(shape);
    }
    button.setOnClickListener(new ButtonClickListener(
        message.getCampaignId(),
        message.getButtonActionID(buttonNumber),
        message.getButtonActionType(buttonNumber),
        message.getButtonActionArgument(buttonNumber),
        dialog,
        () -> onButtonClicked(message, buttonNumber),
        this.dao
    ));
  }

  public void addObserver(IObserver<EventRecord> observer) {
    observers.add(observer);
  }

  /**
   * Runs on the caller's thread. In this class that is the UI thread, for both impressions and
   * clicks.
   */
  public void notifyObservers(EventRecord eventRecord) {
    for (IObserver<EventRecord> observer : observers) {
      observer.update(eventRecord);
    }
  }

  public final void showAndTrackImpression(ActivityDialog dialog, DfnInAppMessage message, boolean isPortrait) {
    Map data;

    // Events are sent only if show() left the dialog showing, so a show that fails records no
    // impression.
    dialog.show();

    if (dialog.isShowing()) {
      // Starts from the message's growth event parameters converted to a map, or falls back to a
      // new empty map. A campaign_id already in that map is kept in place of the message's own.
      data = Attempt.of(() -> message.growthEventParam)
          .map(DfnGrowthEventParam::getJson)
          .map(CommonUtils::getMapFromJSONObject)
          .orElseGet(HashMap::new);

      if (!data.containsKey("abx:gf:campaign_id")) {
        data.put("abx:gf:campaign_id", message.getCampaignId());
      }

      // Image fields are added only when a bitmap exists for the orientation. image_size is the
      // bitmap's memory size in bytes. For example, a 1080 by 1920 ARGB_8888 bitmap gives at least
      // 1080 × 1920 × 4 = 8,294,400.
      data.put("abx:gf:event_type", "impression");
      if (isPortrait) {
        if (message.getPortraitImage() != null) {
          data.put("abx:gf:image_url", message.getPortraitImageURL());
          data.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());
          // getAllocationByteCount (API 19+) counts the whole backing allocation; older devices
          // use getByteCount.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            data.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
          } else {
            data.put("abx:gf:image_size", message.getPortraitImage().getByteCount());
          }
        }
      } else {
        if (message.getLandScapeImage() != null) {
          data.put("abx:gf:image_url", message.getLandscapeImageURL());
          data.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            data.put("abx:gf:image_size", message.getLandScapeImage().getAllocationByteCount());
          } else {
            data.put("abx:gf:image_size", message.getLandScapeImage().getByteCount());
          }
        }
      }

      EventRecord eventRecord = new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0, 0);
      notifyObservers(eventRecord);
    }
  }

  /**
   * Runs after ButtonClickListener has carried out the action. It sends a click event with the
   * button's action id. For the four action types that close the dialog, it also stops any pending
   * image retry, so no download redraws a closed dialog.
   */
  private void onButtonClicked(DfnInAppMessage message, int buttonNumber) {
    EventRecord eventRecord;
    Map data;

    data = Attempt.of(() -> message.growthEventParam)
        .map(DfnGrowthEventParam::getJson)
        .map(CommonUtils::getMapFromJSONObject)
        .orElseGet(HashMap::new);

    if (!data.containsKey("abx:gf:campaign_id")) {
      data.put("abx:gf:campaign_id", message.getCampaignId());
    }

    data.put("abx:gf:event_type", "click");
    data.put("abx:gf:action_id", message.getButtonActionID(buttonNumber));
    eventRecord = new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0, 0);
    notifyObservers(eventRecord);

    if ("close".equals(message.getButtonActionType(buttonNumber))
        || "deeplink_and_close".equals(message.getButtonActionType(buttonNumber))
        || "weblink_and_close".equals(message.getButtonActionType(buttonNumber))
        || "dont_show_me_today_and_close".equals(message.getButtonActionType(buttonNumber))
    ) {
      if (this.imageRetryTimer != null) {
        this.imageRetryTimer.cancel();
        this.imageRetryTimer = null;
      }
    }
  }

  /**
   * A click on the close button cancels the dialog. Its icon and its border drawable are tinted
   * with SRC_IN, which keeps each drawable's shape and replaces its colour.
   */
  public final void setupCloseButton(View viewToInflate, final ActivityDialog dialog, DfnInAppMessage message, IObserver<ActivityDialog> callback) {
    ImageButton closeImageButton = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button));
    closeImageButton.setOnClickListener(v -> {
      // cancel() already fires the cancel and dismiss listeners, which call
      // onDialogClosed(callback). Repeating it here resets the flag again and passes null to
      // callback again.
      if (dialog != null) dialog.cancel();
      onDialogClosed(callback);
    });
    int defaultCloseButtonColor = Color.parseColor(message.getDefaultCloseButtonColor());
    int defaultCloseButtonBgColor = Color.parseColor(message.getDefaultCloseButtonBgColor());
    // BlendModeColorFilter exists only from Android 10 (Q); earlier versions use the PorterDuff
    // mode.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      closeImageButton.setColorFilter(defaultCloseButtonColor, PorterDuff.Mode.SRC_IN);
    } else {
      closeImageButton.setColorFilter(new BlendModeColorFilter(defaultCloseButtonColor, BlendMode.SRC_IN));
    }
    Drawable closeButtonBackground = viewToInflate.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      closeButtonBackground.setColorFilter(defaultCloseButtonBgColor, PorterDuff.Mode.SRC_IN);
    } else {
      closeButtonBackground.setColorFilter(new BlendModeColorFilter(defaultCloseButtonBgColor, BlendMode.SRC_IN));
    }

    closeImageButton.setBackgroundDrawable(closeButtonBackground);
  }

  /**
   * Shows the bitmap for the current orientation when present. Otherwise it shows a spinner and
   * starts a timer whose ticks try to download the bitmap on dao.executor. A successful
   * download calls loadImage again on the UI thread with the bitmap set.
   */
  public final void loadImage(View viewToInflate, boolean isPortrait, DfnInAppMessage message, ActivityDialog dialog, Activity activity) {
    ImageView imageView = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview));
    ProgressBar progressBar = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar));
    FrameLayout progressBarLayout = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout));
    ImageView defaultImageView = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview));
    LinearLayout defaultImageViewLayout = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout));

    // A null bitmap for the current orientation means the image has not been downloaded yet.
    Bitmap imageBitmap = isPortrait ? message.getPortraitImage() : message.getLandScapeImage();

    // While waiting, the spinner is visible and both the real and the default image are hidden.
    if (imageBitmap == null) {
      progressBar.setVisibility(View.VISIBLE);
      progressBarLayout.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.GONE);
      defaultImageViewLayout.setVisibility(View.GONE);
      // Retries the image download every 3 seconds for up to 9 seconds, then shows the default image
      imageRetryTimer = new CountDownTimer(9000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {
          // Ticks do nothing once the dialog is gone, but the timer keeps running until it is
          // cancelled or finishes.
          if (dialog != null && dialog.isShowing()) {
            dao.executor.submit(() -> fetchImage(message, isPortrait, activity, viewToInflate, dialog));
          }
        }

        @Override
        public void onFinish() {
          // If no tick succeeded, the default image replaces the spinner. Tapping it calls
          // loadImage again, which starts a new timer if the bitmap is still missing.
          if (dialog != null && dialog.isShowing()) {
            activity.runOnUiThread(() -> {
              defaultImageViewLayout.setVisibility(View.VISIBLE);
              progressBarLayout.setVisibility(View.GONE);
              progressBar.setVisibility(View.GONE);
              imageView.setVisibility(View.GONE);
            });
            defaultImageView.setOnClickListener(view -> {
              activity.runOnUiThread(() -> {
                loadImage(viewToInflate, isPortrait, message, dialog, activity);
              });
            });
          }
          this.cancel();
        }

        private void fetchImage(DfnInAppMessage message, boolean finalIsPortrait, Activity activity, View viewToInflate, ActivityDialog dialog) {
          // A null field means no retry is wanted any more, so the queued download is skipped.
          if (FullScreenViewFactory.this.imageRetryTimer == null) return;

          // This runs on dao.executor, off the UI thread. The message setters run here, and only
          // the view update is posted back.
          HashMap imageInfo = FullScreenViewFactory.this.dao.getImageInfoWithDownload(message.getCampaignId(), finalIsPortrait ? "portrait" : "landscape", true);
          // A null result leaves the timer running, so the next tick tries again.
          if (imageInfo != null) {
            if (finalIsPortrait) {
              message.setPortraitImage((Bitmap) imageInfo.get("imageBitmap"));
              message.setPortraitImageURL((String) imageInfo.get("imageURL"));
              message.setIsPortraitImageDownloaded((Boolean) imageInfo.get("isDownLoaded"));
            } else {
              message.setLandscapeImage((Bitmap) imageInfo.get("imageBitmap"));
              message.setLandscapeImageURL((String) imageInfo.get("imageURL"));
              message.setIsLandscapeImageDownloaded((Boolean) imageInfo.get("isDownLoaded"));
            }
            // The image click action is stored before the redraw, which may attach a click
            // listener based on it.
            message.setImageClickAction((String) imageInfo.get("clickAction"));

            // The bitmap is already set, so the posted loadImage takes the image-present branch,
            // which also clears the timer.
            activity.runOnUiThread(() -> {
              loadImage(viewToInflate, finalIsPortrait, message, dialog, activity);
            });

            CountDownTimer timer = FullScreenViewFactory.this.imageRetryTimer;
            if (timer != null) {
              timer.cancel();
              FullScreenViewFactory.this.imageRetryTimer = null;
            }
          }
        }
      };
      imageRetryTimer.start();
    } else {
      // An image is present, so any retry from an earlier pass is no longer needed.
      if (this.imageRetryTimer != null) {
        this.imageRetryTimer.cancel();
        this.imageRetryTimer = null;
      }
      progressBar.setVisibility(View.GONE);
      progressBarLayout.setVisibility(View.GONE);
      imageView.setVisibility(View.VISIBLE);
      defaultImageViewLayout.setVisibility(View.GONE);

      // Layouts other than scrollable_image crop the bitmap to fill the view.
      if (!"scrollable_image".equals(message.getLayout())) {
        imageView.setImageBitmap(imageBitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      } else {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (null == windowManager) {
          imageView.setImageBitmap(imageBitmap);
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
          Display display = windowManager.getDefaultDisplay();
          Point size = new Point();
          display.getSize(size);
          // Compares height-to-width ratios. A 1080×1920 screen gives 1.78. A 1080×3000 image
          // gives 2.78, which is taller, so it is pinned to the top and scrolls. A 1080×1080 image
          // gives 1.0, so it fits and is aligned by the scrollable-image option, with the scroll
          // view's background colour filling the space around it.
          double heightWidthRatio = (double) size.y / size.x;
          double imageHeightWidthRatio = (double) imageBitmap.getHeight() / imageBitmap.getWidth();
          if (imageHeightWidthRatio > heightWidthRatio) {
            imageView.setImageBitmap(imageBitmap);
            setImageGravity(imageView, Gravity.TOP);
          } else {
            if ("center".equals(message.getScrollableImageOptionAlign())) {
              setImageGravity(imageView, Gravity.CENTER);
            } else {
              // top or any other value
              setImageGravity(imageView, Gravity.TOP);
            }
            imageView.setImageBitmap(imageBitmap);
            ScrollView scrollView = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_scrollable_image_scrollview));
            scrollView.setBackgroundColor(Color.parseColor(message.getBgColor()));
          }
        }
      }
      // Without an image action id, the image gets no click listener.
      if (message.getImageClickActionId() != null) {
        imageView.setOnClickListener(new ButtonClickListener(
            message.getCampaignId(),
            message.getImageClickActionId(),
            message.getImageClickActionType(),
            message.getImageClickActionArg(),
            dialog,
            () -> onImageClicked(message),
            this.dao
        ));
      }
    }
  }

  /**
   * The image view's layout params must be FrameLayout.LayoutParams, or the cast throws
   * ClassCastException.
   */
  public final void setImageGravity(ImageView imageView, int gravity) {
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
    layoutParams.gravity = gravity;
    imageView.setLayoutParams(layoutParams);
  }

  /**
   * Title and body text and colours come from the message, and parseColor throws on an unknown
   * colour format.
   */
  public final void setupTextContent(View viewToInflate, DfnInAppMessage message) {
    RelativeLayout textLayout = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_text_layout));
    TextView titleText = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_title));
    titleText.setText(message.getTitleText());
    titleText.setTextColor(Color.parseColor(message.getTitleTextColor()));
    TextView bodyText = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_body));
    bodyText.setText(message.getBodyText());
    bodyText.setTextColor(Color.parseColor(message.getBodyTextColor()));
    // Alignment values other than center, right and left keep the gravity set by the layout.
    if ("center".equals(message.getTextAlign())) {
      titleText.setGravity(Gravity.CENTER);
      bodyText.setGravity(Gravity.CENTER);
    } else if ("right".equals(message.getTextAlign())) {
      titleText.setGravity(Gravity.RIGHT);
      bodyText.setGravity(Gravity.RIGHT);
    } else if ("left".equals(message.getTextAlign())) {
      titleText.setGravity(Gravity.LEFT);
      bodyText.setGravity(Gravity.LEFT);
    }

    // text, image layout background color
    textLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
  }

  /**
   * Mirrors onButtonClicked, using the image's action id and type instead of a button's.
   */
  private void onImageClicked(DfnInAppMessage message) {
    Map data = Attempt.of(() -> message.growthEventParam)
        .map(DfnGrowthEventParam::getJson)
        .map(CommonUtils::getMapFromJSONObject)
        .orElseGet(HashMap::new);

    if (!data.containsKey("abx:gf:campaign_id")) {
      data.put("abx:gf:campaign_id", message.getCampaignId());
    }

    data.put("abx:gf:action_id", message.getImageClickActionId());
    data.put("abx:gf:event_type", "click");
    EventRecord eventRecord = new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0, 0);
    notifyObservers(eventRecord);

    if ("close".equals(message.getImageClickActionType())
        || "deeplink_and_close".equals(message.getImageClickActionType())
        || "weblink_and_close".equals(message.getImageClickActionType())
        || "dont_show_me_today_and_close".equals(message.getImageClickActionType())
    ) {
      if (this.imageRetryTimer != null) {
        this.imageRetryTimer.cancel();
        this.imageRetryTimer = null;
      }
    }
  }

  /**
   * Used for zero buttons and for an unsupported button count.
   */
  public final void hideButtons(View viewToInflate) {
    LinearLayout singleLayout = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single));
    LinearLayout dualLayout = (viewToInflate.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual));
    singleLayout.setVisibility(View.GONE);
    dualLayout.setVisibility(View.GONE);
  }

  /**
   * Can run several times for one dialog. Each run resets the flag, stops the timer and calls
   * callback.update with null.
   */
  public final void onDialogClosed(IObserver<ActivityDialog> callback) {
    // getAndSet ignores the old value, so this always resets the flag.
    AppStateHolder.Holder.INSTANCE.inAppMessageShown.getAndSet(false);
    if (imageRetryTimer != null) {
      imageRetryTimer.cancel();
      imageRetryTimer = null;
    }
    if (null != callback) {
      callback.update(null);
    }
  }
}
