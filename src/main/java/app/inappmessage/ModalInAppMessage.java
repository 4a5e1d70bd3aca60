/*
 * Builds and shows an in-app message as a full-screen modal dialog on the UI thread, using one of
 * three layouts: image, text, or image and text. showDialog inflates the layout, fills in the
 * image, text, buttons and close button, sizes the modal, then shows it and reports an impression.
 * Each impression and click builds a parameter map from the message's growth event parameters,
 * adds the campaign id, event type and related fields, and passes the resulting EventRecord to
 * every registered observer. When the image for the current orientation is missing, the shared
 * countDownTimer polls the DAO for it. That timer is cancelled when the image arrives, on
 * close-type actions, and when the dialog closes. A global inAppMessageShown flag is checked
 * before showing and cleared on close.
 */
package app.inappmessage;

import app.config.AppStateHolder;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import event.EventRecord;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModalInAppMessage implements MessageViewFactory {
    /**
     * Observers are notified in the order they were added; the constructor adds the SDK controller
     * first.
     */
    public List<IObserver<EventRecord>> observers = new ArrayList<>();
    //InAppMessage가 여러 이미지들을 다운로드하고 있을 때 Timer을 취소해야될 수도있음!!
    public CountDownTimer countDownTimer;
    /**
     * Source of the background executor and the image lookup used while polling, also handed to
     * every click listener.
     */
    public InAppMessageDao dao;

    public ModalInAppMessage(InAppMessageDao dao) {
        // Registering the controller here means every impression and click event from this
        // instance reaches it.
        addObserver(SdkController.Holder.INSTANCE);
        this.dao = dao;
    }

    // 받고있는 TextView 의 높이 측정
    public static int measureHeight(TextView textView) {
        // Measures wrapped text height at 85% of the display width, with unbounded height, which
        // matches the portrait modal width set in setModalSize. For example, a 1080 px wide
        // display gives a 918 px width limit.
        WindowManager wm = (WindowManager) textView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = wm.getDefaultDisplay();

        Point size = new Point();
        mDisplay.getSize(size);

        textView.measure(View.MeasureSpec.makeMeasureSpec((int) (size.x * 0.85), View.MeasureSpec.AT_MOST), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredHeight();
    }


    /**
     * Called through the click listener's callback with the same index used to set up the button,
     * so the reported action id belongs to the tapped button. The campaign id from the growth
     * parameters wins when present; otherwise the message's own id is filled in.
     */
    private void handleButtonClick(DfnInAppMessage dfnInAppMessage, int actionIndex) {
        // handleButtonClick은 2버튼 형식의 경우 index는 0 or 1 로 나옴.
        // this method is called by ButtonClickListener which return value 0 when FirstButton is clicked and 1 when SecondButton is clicked.
        Map params = Attempt.of(() -> dfnInAppMessage.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);

        if (!params.containsKey("abx:gf:campaign_id")) {
            params.put("abx:gf:campaign_id", dfnInAppMessage.getCampaignId());
        }
        params.put("abx:gf:event_type", "click");
        params.put("abx:gf:action_id", dfnInAppMessage.getButtonActionID(actionIndex));
        EventRecord eventRecord = new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L);
        notifyObservers(eventRecord);

        // For these four close-type actions, image polling is stopped so no retry runs for a
        // closing dialog.
        if ("close".equals(dfnInAppMessage.getButtonActionType(actionIndex)) || "weblink_and_close".equals(dfnInAppMessage.getButtonActionType(actionIndex))
                || "deeplink_and_close".equals(dfnInAppMessage.getButtonActionType(actionIndex)) || "dont_show_me_today_and_close".equals(dfnInAppMessage.getButtonActionType(actionIndex))) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Reports the same action event as a button click, but with the image's click action id; it
     * also stops polling on close-type image actions.
     */
    private void handleImageClick(DfnInAppMessage dfnInAppMessage) {
        Map params = Attempt.of(() -> dfnInAppMessage.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);

        if (!params.containsKey("abx:gf:campaign_id")) {
            params.put("abx:gf:campaign_id", dfnInAppMessage.getCampaignId());
        }
        params.put("abx:gf:action_id", dfnInAppMessage.getImageClickActionId());
        params.put("abx:gf:event_type", "click");

        EventRecord eventRecord = new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L);
        notifyObservers(eventRecord);

        if ("close".equals(dfnInAppMessage.getImageClickActionType()) || "weblink_and_close".equals(dfnInAppMessage.getImageClickActionType())
                || "deeplink_and_close".equals(dfnInAppMessage.getImageClickActionType()) || "dont_show_me_today_and_close".equals(dfnInAppMessage.getImageClickActionType())) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }


    private void showDialog(Activity activity, IObserver<ActivityDialog> callback, DfnInAppMessage message) {
        // This method only reads the flag and never sets it; onDialogClosed clears it.
        if (AppStateHolder.Holder.INSTANCE.inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }
        try {
            // The translucent fullscreen theme lets the overlay color set below cover the whole
            // screen behind the modal.
            ActivityDialog dialog = new ActivityDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

            // A touch outside the modal does not cancel it, so it closes only through the back
            // key, a close-type action or the close button.
            dialog.setCanceledOnTouchOutside(false);

            // 다이얼로그가 사라질 때
            // onDismiss : 버튼으로 Dialog가 닫혔을 때, 이 때는 dialog.dismiss()를 해줬기 때문에 onDismiss가 작동한다.
            dialog.setOnCancelListener(dialog1 -> ModalInAppMessage.this.onDialogClosed(callback));
            // Both cancel (back key) and dismiss go to onDialogClosed, so the flag reset, timer
            // cancel and callback notice happen however the dialog ends.
            dialog.setOnDismissListener(dialog1 -> ModalInAppMessage.this.onDialogClosed(callback));


            boolean isPortrait;
            // Any orientation other than portrait, including an undefined one, is treated as
            // landscape for both image choice and sizing.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                isPortrait = true;
            } else {
                isPortrait = false;
            }

            View rootView;
            // An unknown layout returns before any content is set, so no dialog is shown and the
            // callback is never updated.
            if ("image_and_text".equals(message.getLayout())) {
                rootView = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image_and_text, null);

                setImage(rootView, isPortrait, message, dialog, activity);
                setTextContent(rootView, message);
            } else if ("image".equals(message.getLayout())) {
                rootView = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image, null);

                setImage(rootView, isPortrait, message, dialog, activity);

            } else if ("text".equals(message.getLayout())) {
                rootView = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_text, null);
                setTextContent(rootView, message);
            } else {
                AbxLog.d("createInAppMessage: unknown modal layout type", true);
                return;
            }
            dialog.setContentView(rootView);
            LinearLayout buttonLayoutSingle;
            LinearLayout buttonLayoutDual;
            RelativeLayout background = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_container);
            // Color.parseColor throws IllegalArgumentException on a malformed color string; the
            // outer catch then logs it and the dialog is not shown.
            background.setBackgroundColor(Color.parseColor(message.getOverlayColor()));

            int buttonCount = message.getNumberOfButtons();
            // One button uses the single layout at index 0; two use the dual layout at indexes 0
            // and 1; zero or any other count hides both containers.
            switch (buttonCount) {
                case 0:
                    hideButtons(rootView);
                    break;
                case 1:
                    buttonLayoutSingle = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
                    buttonLayoutDual = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
                    buttonLayoutSingle.setVisibility(View.VISIBLE);
                    buttonLayoutDual.setVisibility(View.GONE);
                    Button buttonSingle = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_button_single);
                    setupButton(dialog, buttonSingle, message, 0);

                    break;
                case 2:
                    setupDualButtons(rootView, dialog, message, activity);
                    break;
                default:
                    hideButtons(rootView);
                    AbxLog.e("CreateInAppMessage : Invalid button number!", true);
                    break;
            }


            // Sizing runs after setContentView so the modal view's layout params exist, and
            // showing comes last so the impression reflects the final content. The callback
            // receives the dialog even if show did not leave it visible.
            setupCloseButton(rootView, dialog, message, callback);
            setModalSize(rootView, isPortrait, activity, message);
            showWithImpression(dialog, message, isPortrait);
            callback.update(dialog);
        } catch (Exception e) {
            // Any failure while building or showing is only logged; the callback is not informed.
            AbxLog.e("CreateInAppMessage : exception\n " + e, true);
        }
    }

    @Override
    public void createInAppMessage(Activity activity, DfnInAppMessage message, IObserver<ActivityDialog> callback) {
        // View creation must run on the main thread; runOnUiThread executes immediately when
        // already called from it.
        activity.runOnUiThread(() -> showDialog(activity, callback, message));
    }

    /**
     * In portrait, the width is 85% of the screen width. Text layouts start square and grow to 1.5
     * times the width when the text is tall. For example, a 918 px width with header plus body of
     * 700 px exceeds 642.6 (70% for text), so the height becomes 1377. In landscape, the height is
     * 85% of the screen height and image-only modals follow the bitmap's aspect ratio: a 1000x500
     * image at height 612 gets width 1224.
     */
    public void setModalSize(View rootView, boolean isPortrait, Activity activity, DfnInAppMessage message) {
        // Message Type이 text인 경우와 image_and_text인 경우 Modal view의 사이즈를 정사각형으로 만드는 메서드
        RelativeLayout modalView = rootView.findViewById(R.id.com_selvedex_inappmessage_modal);
        int height;
        int width;
        if (isPortrait) {
            // 가로사이즈 85% 확보
            width = (int) ((double) activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            modalView.getLayoutParams().width = width;

            if ("image_and_text".equals(message.getLayout()) || "text".equals(message.getLayout())) {
                modalView.getLayoutParams().height = width;
                TextView headerText = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
                TextView bodyText = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);
                int headerHeight = 0;
                int bodyHeight = 0;
                // A missing text view leaves both heights at 0, so the modal stays square.
                try {
                    headerHeight = measureHeight(headerText);
                    bodyHeight = measureHeight(bodyText);
                } catch (NullPointerException e) {
                    AbxLog.d("InAppMessage setText : " + e, true);
                }

                if ((headerHeight + bodyHeight) > (width * 0.7) && "text".equals(message.getLayout())) {
                    modalView.getLayoutParams().height = (int) (width * 1.5);
                } else if ((headerHeight + bodyHeight) > (width * 0.6) && "image_and_text".equals(message.getLayout())) {
                    modalView.getLayoutParams().height = (int) (width * 1.5);
                }
            }

        } else {
            // 세로사이즈 85% 확보
            height = (int) ((double) activity.getResources().getDisplayMetrics().heightPixels * 0.85);
            modalView.getLayoutParams().height = height;
            if ("image_and_text".equals(message.getLayout()) || "text".equals(message.getLayout())) {
                width = height;
                modalView.getLayoutParams().width = width;
            } else if (message.getLandScapeImage() != null) {
                width = (int) ((float) message.getLandScapeImage().getWidth() / (float) message.getLandScapeImage().getHeight() * (float) height);
                modalView.getLayoutParams().width = width;
            } else {
                modalView.getLayoutParams().width = height;
            }
        }
    }

    /**
     * Chooses the bitmap by orientation. With no bitmap, it shows a spinner and starts a 9 second
     * timer that ticks every 3 seconds. Each tick asks the DAO for the image on its executor; once
     * found, the image is stored on the message and this method reruns on the UI thread, this time
     * taking the bitmap branch.
     */
    public void setImage(View rootView, boolean isPortrait, DfnInAppMessage message, ActivityDialog dialog, Activity activity) {
        Bitmap image = null;
        if (isPortrait) {
            image = message.getPortraitImage();
        } else {
            image = message.getLandScapeImage();
        }
        ImageView imageView = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        ProgressBar progressBar = rootView.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar);
        ImageView defaultImageView = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview);
        LinearLayout defaultImageViewLayout = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview_layout);
        FrameLayout progressBarLayout = rootView.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar_layout);

        if (image == null) {
            // Download Failed
            progressBarLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageViewLayout.setVisibility(View.GONE);

            countDownTimer = new CountDownTimer(9 * 1000, 3 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (dialog != null && dialog.isShowing()) {
                        dao.executor.submit(() -> {
                            // 타이머가 이미 취소된 경우 중단
                            if (countDownTimer == null) return;
                            HashMap imageInfo = dao.getImageInfoWithDownload(message.getCampaignId(), isPortrait ? "portrait" : "landscape", true);
                            if (imageInfo != null) {
                                if (isPortrait) {
                                    message.setPortraitImage((Bitmap) imageInfo.get("imageBitmap"));
                                    message.setPortraitImageURL((String) imageInfo.get("imageURL"));
                                    message.setIsPortraitImageDownloaded((Boolean) imageInfo.get("isDownLoaded"));
                                } else {
                                    message.setLandscapeImage((Bitmap) imageInfo.get("imageBitmap"));
                                    message.setLandscapeImageURL((String) imageInfo.get("imageURL"));
                                    message.setIsLandscapeImageDownloaded((Boolean) imageInfo.get("isDownLoaded"));
                                }
                                message.setImageClickAction((String) imageInfo.get("clickAction"));
                                // The lookup runs on the executor thread, so view changes are
                                // posted back to the UI thread.
                                activity.runOnUiThread(() -> {
                                    setModalSize(rootView, isPortrait, activity, message);
                                    setImage(rootView, isPortrait, message, dialog, activity);
                                });
                                // Copying the field first means a concurrent clear on another
                                // thread cannot null it between the check and cancel.
                                CountDownTimer timer = countDownTimer;
                                if (timer != null) {
                                    timer.cancel();
                                    countDownTimer = null;
                                }
                            }
                        });
                    }


                }

                @Override
                public void onFinish() {
                    // When no image arrived in time, a placeholder replaces the spinner; tapping
                    // it calls setImage again, which either shows an image that arrived since or
                    // starts a fresh 9 second poll.
                    if (dialog != null && dialog.isShowing()) {
                        activity.runOnUiThread(() -> {
                            defaultImageViewLayout.setVisibility(View.VISIBLE);
                            progressBarLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);

                        });
                        defaultImageView.setOnClickListener(v -> {
                            activity.runOnUiThread(() -> setImage(rootView, isPortrait, message, dialog, activity));
                        });

                    }
                    this.cancel();
                }
            };
            countDownTimer.start();

        } else {
            // A successful retry arrives here, so any still-running poll is stopped.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            defaultImageViewLayout.setVisibility(View.GONE);

            // CENTER_CROP fills the view, so edges of an image whose aspect differs from the modal
            // are cut off.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(image);

            // Without an action id the image gets no click listener and taps do nothing.
            if (message.getImageClickActionId() != null) {
                imageView.setOnClickListener(new MessageViewFactory.ButtonClickListener(message.getCampaignId(), message.getImageClickActionId(), message.getImageClickActionType(), message.getImageClickActionArg(), dialog, () -> handleImageClick(message), dao));
            }
        }
    }

    public void setTextContent(View rootView, DfnInAppMessage message) {
        RelativeLayout textAndButtonLayout = rootView.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
        TextView headerText = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        TextView bodyText = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);
        headerText.setText(message.getTitleText());
        headerText.setVisibility(View.VISIBLE);
        headerText.setTextColor(Color.parseColor(message.getTitleTextColor()));
        bodyText.setText(message.getBodyText());
        bodyText.setVisibility(View.VISIBLE);
        bodyText.setTextColor(Color.parseColor(message.getBodyTextColor()));

        // An alignment other than the three handled values leaves the gravity defined by the
        // layout.
        if ("center".equals(message.getTextAlign())) {
            headerText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            bodyText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        } else if ("right".equals(message.getTextAlign())) {
            headerText.setGravity(Gravity.RIGHT);
            bodyText.setGravity(Gravity.RIGHT);
        } else if ("left".equals(message.getTextAlign())) {
            headerText.setGravity(Gravity.LEFT);
            bodyText.setGravity(Gravity.LEFT);
        }
        textAndButtonLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
    }

    public void setupDualButtons(View rootView, ActivityDialog dialog, DfnInAppMessage message, Activity activity) {
        LinearLayout buttonLayoutSingle = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout buttonLayoutDual = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        buttonLayoutSingle.setVisibility(View.GONE);
        buttonLayoutDual.setVisibility(View.VISIBLE);
        Button buttonDualFirst = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first);
        Button buttonDualSecond = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);
        // Indexes 0 and 1 here are the indexes handleButtonClick receives back when each button is
        // tapped.
        setupButton(dialog, buttonDualFirst, message, 0);
        setupButton(dialog, buttonDualSecond, message, 1);
    }

    public void setupButton(ActivityDialog dialog, Button button, DfnInAppMessage message, int index) {
        // 버튼을 Customize해줌 + 버튼 클릭 이벤트 등록

        button.setText(message.getButtonText(index));
        button.setTextColor(Color.parseColor(message.getButtonTextColor(index)));
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.RECTANGLE);
        // The 5 px stroke in the border color outlines the rectangular fill color.
        buttonBackground.setStroke(5, Color.parseColor(message.getButtonBoarderColor(index)));
        buttonBackground.setColor(Color.parseColor(message.getButtonBackgroundColor(index)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(buttonBackground);
        } else {
            button.setBackgroundDrawable(buttonBackground);
        }
        // The listener carries the dialog and DAO, and its callback reports the click with this
        // same index.
        button.setOnClickListener(new MessageViewFactory.ButtonClickListener(message.getCampaignId(), message.getButtonActionID(index), message.getButtonActionType(index), message.getButtonActionArgument(index), dialog, () -> handleButtonClick(message, index), dao));

    }

    public void setupCloseButton(View rootView, ActivityDialog dialog, DfnInAppMessage message, IObserver<ActivityDialog> callback) {
        ImageButton closeButton = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_close_button);
        // dismiss also fires the dismiss listener, which calls onDialogClosed, so on this path it
        // runs twice and the callback gets null twice.
        closeButton.setOnClickListener(v -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            onDialogClosed(callback);
        });
        int closeButtonColor = Color.parseColor(message.getDefaultCloseButtonColor());
        // Both branches tint with SRC_IN, which keeps the icon's shape and alpha but replaces its
        // color; BlendModeColorFilter is used from Android Q onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closeButton.setColorFilter(closeButtonColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeButton.setColorFilter(new BlendModeColorFilter(closeButtonColor, BlendMode.SRC_IN));

        }
        int backgroundColor = Color.parseColor(message.getDefaultCloseButtonBgColor());
        Drawable drawable = rootView.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            drawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        } else {
            drawable.setColorFilter(new BlendModeColorFilter(backgroundColor, BlendMode.SRC_IN));
        }
        closeButton.setBackgroundDrawable(drawable);
    }


    /**
     * Emits an impression only if the dialog is actually showing after show(). Image URL, download
     * state and size are added for non-text layouts when the current orientation's bitmap exists.
     * For example, a 500x500 ARGB_8888 bitmap reports 1,000,000 bytes; on KitKat and later the
     * allocation count can be larger for a reused bitmap.
     */
    public void showWithImpression(ActivityDialog dialog, DfnInAppMessage message, boolean isPortrait) {
        // 다이얼로그를 띄우고, 현재 띄우고 있는 다이얼로그의 정보를 Eventlog로 변환시키는 메소드
        dialog.show();

        if (!dialog.isShowing()) return;

        Map params = Attempt.of(() -> message.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);

        if (!params.containsKey("abx:gf:campaign_id")) {
            params.put("abx:gf:campaign_id", message.getCampaignId());
        }

        params.put("abx:gf:event_type", "impression");
        if (!message.getLayout().equals("text")) {
            if (isPortrait && message.getPortraitImage() != null) {
                params.put("abx:gf:image_url", message.getPortraitImageURL());
                params.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    params.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
                else
                    params.put("abx:gf:image_size", message.getPortraitImage().getByteCount());
            } else if (!isPortrait && message.getLandScapeImage() != null) {
                params.put("abx:gf:image_url", message.getLandscapeImageURL());
                params.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    params.put("abx:gf:image_size", message.getLandScapeImage().getAllocationByteCount());
                else
                    params.put("abx:gf:image_size", message.getLandScapeImage().getByteCount());
            }
        }
        EventRecord eventRecord = new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L);
        notifyObservers(eventRecord);
    }

    @Override
    public void addObserver(IObserver<EventRecord> observer) {
        observers.add(observer);
    }

    @Override
    public void notifyObservers(EventRecord eventRecord) {
        // Observers are called on the calling thread, here the UI thread, one after another.
        for (IObserver<EventRecord> observer : observers) {
            observer.update(eventRecord);
        }
    }

    // 버튼 영역 숨기기
    public final void hideButtons(View rootView) {
        // Used both for zero buttons and for an invalid count, so no empty button row takes up
        // space.
        LinearLayout buttonLayoutSingle = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout buttonLayoutDual = rootView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        buttonLayoutSingle.setVisibility(View.GONE);
        buttonLayoutDual.setVisibility(View.GONE);
    }

    public final void onDialogClosed(IObserver<ActivityDialog> callback) {
        // Clearing the global flag allows the next message to be shown.
        AppStateHolder.Holder.INSTANCE.inAppMessageShown.getAndSet(false);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (callback != null) {
            // A null update tells the caller that no dialog is active any more.
            callback.update(null);
        }
    }

}
