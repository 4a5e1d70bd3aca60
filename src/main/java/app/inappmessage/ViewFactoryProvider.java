/*
 * Creates one factory of each kind, all sharing the same dao, and picks the one that matches a
 * message's type string.
 */
package app.inappmessage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

public class ViewFactoryProvider {
  public final FullScreenViewFactory fullScreenFactory;
  public final ModalInAppMessage modalFactory;
  public final StickyBannerViewFactory stickyBannerFactory;

  public ViewFactoryProvider(InAppMessageDao dao) {
    fullScreenFactory = new FullScreenViewFactory(dao);
    modalFactory = new ModalInAppMessage(dao);
    stickyBannerFactory = new StickyBannerViewFactory(dao);
  }

  public MessageViewFactory getFactory(DfnInAppMessage message) {
    String type = message.getType();
    // A null type throws NullPointerException from the string switch. An unknown type logs a
    // warning and returns null, so callers must check the result.
    switch (type) {
      case "full_screen":
        return fullScreenFactory;
      case "modal":
        return modalFactory;
      case "sticky_banner":
        return stickyBannerFactory;
      default:
        AbxLog.w("Invalid in app message type. Cannot get factory.", true);
    }
    return null;
  }
}
