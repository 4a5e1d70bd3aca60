/*
 * Sends a RequestBuilder's request and sorts the outcome by status code through three entry
 * points: sendWithRetry and execute report to a DeferredDeeplinkListener, while send returns a
 * Result. All three set the shared appStopped flag on 404 or 5xx. On 400 they also disable the
 * SDK. Only sendWithRetry retries: a 2xx body of exactly {"deeplink":null}, or a 404/5xx, goes to
 * scheduleRetry, whose Timer calls sendWithRetry again after ten seconds until retryCount reaches
 * three. An exception thrown by RequestBuilder.execute ends the listener-based methods without any
 * callback.
 */
package net;

import app.config.AppStateHolder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ApiClient {

    /**
     * Replaced on every scheduled attempt, so only the latest timer is held; it is cancelled by
     * its own task, or when retries run out.
     */
    public Timer retryTimer;
    /**
     * Counts retries already run. Nothing in this class resets it, so one ApiClient gets at most
     * three retries over its life, shared by every sendWithRetry call on it.
     */
    public int retryCount = 0;
    public DeferredDeeplinkListener listener;

    public ApiClient(DeferredDeeplinkListener listener) {
        this.listener = listener;
    }

    /**
     * Uses a listener that ignores both callbacks, so the methods below can call listener without
     * null checks.
     */
    public ApiClient() {
        this.listener = new NoOpResponseListener();
    }

    /**
     * When this runs as a retry, it is called from the Timer's thread, so listener callbacks can
     * arrive on that thread rather than the caller's.
     */
    public void sendWithRetry(RequestBuilder requestBuilder) {
        String responseBody = null;
        try {
            responseBody = requestBuilder.execute();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return;
        }

        if (requestBuilder.isSuccess()) {
            // A 2xx reply whose body is exactly this JSON text is retried. Any other 2xx body,
            // null or empty included, goes to onSuccess.
            if (responseBody != null && responseBody.equals("{\"deeplink\":null}")) {
                scheduleRetry(requestBuilder);
            } else {
                listener.onSuccess(responseBody, requestBuilder.responseCode);
            }
        } else if (requestBuilder.isNotFoundOrServerError()) {
            AppStateHolder.Holder.INSTANCE.appStopped.getAndSet(true);
            AbxLog.w("Warning!! :: wrong appkey : " + responseBody, true);
            scheduleRetry(requestBuilder);
        } else if (requestBuilder.isBadRequest()) {
            AppStateHolder.Holder.INSTANCE.appStopped.getAndSet(true);
            AbxLog.w("Warning!! :: Appkey is not valid. " + responseBody, true);
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
            SdkController.Holder.INSTANCE.disableSDK("SelvedexAllStop");
            listener.onFailure(requestBuilder.responseCode);
        } else {
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
            listener.onFailure(requestBuilder.responseCode);
        }
    }

    /**
     * Uses the same status handling as sendWithRetry but never retries, so a 404/5xx reports
     * onFailure at once, and any 2xx body, {"deeplink":null} included, goes to onSuccess.
     */
    public void execute(RequestBuilder requestBuilder) {
        String responseBody = null;
        try {
            responseBody = requestBuilder.execute();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return;
        }

        if (requestBuilder.isSuccess()) {
            listener.onSuccess(responseBody, requestBuilder.responseCode);
        } else if (requestBuilder.isNotFoundOrServerError()) {
            AppStateHolder.Holder.INSTANCE.appStopped.getAndSet(true);
            AbxLog.w("Warning!! :: wrong appkey : " + responseBody, true);
            listener.onFailure(requestBuilder.responseCode);
        } else if (requestBuilder.isBadRequest()) {
            AppStateHolder.Holder.INSTANCE.appStopped.getAndSet(true);
            AbxLog.w("Warning!! :: Appkey is not valid. " + responseBody, true);
            AbxLog.w("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
            SdkController.Holder.INSTANCE.disableSDK("SelvedexAllStop");
            listener.onFailure(requestBuilder.responseCode);
        } else {
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
            listener.onFailure(requestBuilder.responseCode);
        }
    }

    /**
     * Has no listener and no retry. A thrown exception becomes Error.of(e), and any non-2xx
     * outcome becomes Error.of(responseBody), which may be null or empty.
     */
    public Result<ResponseBody> send(RequestBuilder requestBuilder) {
        String responseBody = null;
        try {
            responseBody = requestBuilder.execute();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return io.selvedex.sdk.domain.model.Error.of(e);
        }

        if (requestBuilder.isSuccess()) {
            return Success.of(new ResponseBody(requestBuilder.responseCode, responseBody));
        } else if (requestBuilder.isNotFoundOrServerError()) {
            AppStateHolder.Holder.INSTANCE.appStopped.getAndSet(true);
            AbxLog.w("Warning!! :: wrong appkey : " + responseBody, true);
            return io.selvedex.sdk.domain.model.Error.of(responseBody);
        } else if (requestBuilder.isBadRequest()) {
            AppStateHolder.Holder.INSTANCE.appStopped.getAndSet(true);
            AbxLog.w("Warning!! :: Appkey is not valid. " + responseBody, true);
            AbxLog.w("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
            SdkController.Holder.INSTANCE.disableSDK("SelvedexAllStop");
            return io.selvedex.sdk.domain.model.Error.of(responseBody);
        } else {
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
            return io.selvedex.sdk.domain.model.Error.of(responseBody);
        }
    }

    /**
     * With retryCount at 0, 1 and 2 a retry is scheduled, so at most four requests run: the first
     * plus three retries. The next call, with retryCount 3, cancels the timer and reports
     * onFailure with the last response code.
     */
    public final void scheduleRetry(RequestBuilder requestBuilder) {
        if (retryCount >= 3) {
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            AbxLog.d("ApiConnectionManager retry failed. Skip retry uploading events.", true);
            listener.onFailure(requestBuilder.responseCode);
            return;
        }

        // A new Timer is needed for each attempt, because a Timer that has been cancelled throws
        // IllegalStateException on schedule.
        retryTimer = new Timer();
        retryTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // This timer runs one task; cancelling it lets its thread end afterwards.
                        retryTimer.cancel();
                        // Logs the attempt number before counting it, e.g. retryCount 0 logs
                        // (1/3). The count is raised before sendWithRetry, so a failure inside
                        // that call sees the updated value.
                        AbxLog.d("ApiConnectionManager retry : (" + (retryCount + 1) + "/3)", true);
                        retryCount++;
                        sendWithRetry(requestBuilder);
                    }
                },
                10000
        );
    }

    /**
     * Keeps only the body text; the responseCode argument is not stored.
     */
    public static class ResponseBody {
        public final String body;

        public ResponseBody(int responseCode, String body) {
            this.body = body;
        }
    }

    public interface DeferredDeeplinkListener {
        void onSuccess(String response, int responseCode);

        void onFailure(int responseCode);
    }

    public static class NoOpResponseListener implements DeferredDeeplinkListener {
        @Override
        public void onSuccess(String response, int responseCode) {
        }

        @Override
        public void onFailure(int responseCode) {
        }
    }
}
