/*
 * Listener that, when onInitialized is called, logs at debug level the class name of the given
 * BaseEventTracker. The context and AtomicBoolean arguments are accepted but not kept.
 */
package app.sdk.session;

import app.event.InitListener;
import io.selvedex.sdk.component.AbxLog;

import app.event.BaseEventTracker;

import java.util.concurrent.atomic.AtomicBoolean;

public class ProviderInitListener implements InitListener {
  public final BaseEventTracker provider;

  public ProviderInitListener(InitializingContext context, BaseEventTracker provider, AtomicBoolean isSuccess) {
    this.provider = provider;
  }

  @Override
  public void onInitialized() {
    AbxLog.d("프로바이더 초기화에 성공했습니다.-" + provider.getClass().getName(), true);
  }
}
