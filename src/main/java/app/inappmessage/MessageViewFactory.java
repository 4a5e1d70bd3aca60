/*
 * Defines what each in-app message view factory offers: building a dialog for a message on an
 * activity, and registering and notifying EventRecord observers. ButtonClickListener is the shared
 * click handler for buttons and images. It carries out the action, runs the caller's callback,
 * then posts the action to ActionNotifier.
 */
package app.inappmessage;

import app.config.AppStateHolder;
import app.tracking.ActionNotifier;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import event.EventRecord;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public interface MessageViewFactory {
  void createInAppMessage(Activity activity, DfnInAppMessage message, IObserver<ActivityDialog> callback);

  void addObserver(IObserver<EventRecord> observer);

  void notifyObservers(EventRecord eventRecord);

  /**
   * Strings and the dialog are captured when the listener is created, so later changes to the
   * message's fields do not affect it.
   */
  class ButtonClickListener implements View.OnClickListener {
    public Dialog dialog;
    public String actionType;
    public String actionId;
    public String actionArgument;
    public String campaignId;
    public Runnable callback;
    public InAppMessageDao dao;

    public ButtonClickListener(String campaignId, String actionId, String actionType, String actionArgument, Dialog dialog, Runnable callback, InAppMessageDao dao) {
      this.actionId = actionId;
      this.actionType = actionType;
      this.actionArgument = actionArgument;
      this.dialog = dialog;
      this.callback = callback;
      this.dao = dao;
      this.campaignId = campaignId;
    }

    @Override
    public void onClick(View v) {
      try {
        if ("close".equals(actionType)) {
          if (this.dialog != null) {
            this.dialog.dismiss();
          }
          AppStateHolder.Holder.INSTANCE.inAppMessageShown.getAndSet(false);
        } else if ("weblink".equals(actionType)) {
          // A missing handler app is logged and ignored. A null argument makes Uri.parse throw a
          // NullPointerException, which the outer catch logs.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionArgument));
          try {
            v.getContext().startActivity(intent);
          } catch (ActivityNotFoundException e) {
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + actionArgument, true);
          }
        } else if ("deeplink_and_close".equals(actionType)
            || "weblink_and_close".equals(actionType)
        ) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionArgument));
          if (this.dialog != null) {
            this.dialog.dismiss();
          }
          try {
            v.getContext().startActivity(intent);
          } catch (ActivityNotFoundException e) {
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + actionArgument, true);
          }
          AppStateHolder.Holder.INSTANCE.inAppMessageShown.getAndSet(false);
        } else if ("dont_show_me_today_and_close".equals(actionType)) {
          SimpleDateFormat formatter = new SimpleDateFormat("EE", Locale.ENGLISH);
          // Wall-clock millis shifted by the zone's raw offset, which ignores daylight saving; for
          // example UTC+9 adds 32,400,000. The weekday is an English short name such as Mon.
          long unavailableTime = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
          String unavailableDayOfWeek = formatter.format(System.currentTimeMillis());
          dao.updateUnavailableTime(this.campaignId, unavailableDayOfWeek, unavailableTime);
          if (this.dialog != null) {
            this.dialog.dismiss();
          }
          AppStateHolder.Holder.INSTANCE.inAppMessageShown.getAndSet(false);
        } else {
          AbxLog.d("messageViewFactory: unknown button action '" + actionType + "'", true);
        }
        // Runs for each action type, after any dismiss, so the click event is recorded even for
        // unknown actions.
        if (callback != null) {
          callback.run();
        }

        // The last argument is true only for the four types that close the dialog.
        ActionNotifier.ActionNotifierHolder.instance.postAction(actionId, actionType, actionArgument, "close".equals(actionType)
            || "deeplink_and_close".equals(actionType)
            || "weblink_and_close".equals(actionType)
            || "dont_show_me_today_and_close".equals(actionType));
      } catch (NullPointerException e) {
        AbxLog.d("NullPointerException in inAppMessage click action : " + e.toString(), true);
      }
    }
  }

}
