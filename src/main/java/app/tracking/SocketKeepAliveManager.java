/*
 * Keeps a socket connection alive by pinging a configured address with an identifier over
 * UdpClient. connect checks the GDPR forget-me and pause states and sends one request. On status
 * 200 or 201 it schedules a repeating IgawIdSendTask; any other status stops the timer. The
 * constructor registers with StoppableRegistry, so a global stop cancels the pings.
 * buildIdentifier, shared with IgawIdSendTask, derives the payload from the stored ping version.
 */
package app.tracking;

import app.selvedex.repository.DataRegistry;
import app.deeplink.Base64Codec;
import app.deeplink.DeeplinkUtils;
import net.ApiContext;
import net.UdpClient;
import data.DataKey;
import io.selvedex.sdk.component.AbxLog;

import java.util.Timer;

import javax.annotation.Nullable;

public class SocketKeepAliveManager implements Stoppable {
    @Nullable public Timer timer;
    public DataRegistry storage;
    public ApiContext socketClient;

    public SocketKeepAliveManager(DataRegistry storage) {
        this.storage = storage;
        StoppableRegistry.getInstance().register(this);
        socketClient = new ApiContext(storage, new ApiContext.Callback() {});
    }

    public void connect() {
        // A true result from handleGdprForgetMe ends connect with no request; the callback passed
        // does nothing.
        if (DeeplinkUtils.handleGdprForgetMe(
                storage,
                () -> {
                    return;
                })) {
            AbxLog.d("SKB:: Cannot connect due to gdpr setting || DRState. Cancel repeat.", true);
            return;
        } else {
            AbxLog.d("SKB:: Wifi is connected!", true);
            // The address comes from STRING_S3_CONFIG_SK_IP_PORT and falls back to the fixed
            // default string when unset.
            UdpClient request =
                    new UdpClient(
                            storage.getString(
                                    DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200"),
                            buildIdentifier());
            // The pause check runs after the request is built but before it is sent, so a paused
            // state sends nothing and leaves any running timer alone.
            if (DeeplinkUtils.isSelvedexPaused(socketClient.settings)) {
                AbxLog.d("SocketClientManager :: Skip request due to pause state", true);
            } else {
                request.send();
                if (request.status != 200 && request.status != 201) {
                    AbxLog.d("SKB:: Connect fail! Cancel repeat!", true);
                    // A failed connect cancels any timer started by an earlier success.
                    stop();
                } else {
                    String address =
                            storage.getString(
                                    DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
                    // With the default of 300 seconds, the first ping comes after 300000 ms and
                    // then every 300000 ms.
                    int sendPingPeriod =
                            storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);
                    // Same monitor as stop(), so creating and cancelling the timer do not
                    // interleave. Each successful call replaces the running timer, so one
                    // repeating task pings.
                    synchronized (this) {
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        timer.schedule(
                                new IgawIdSendTask(this, address),
                                sendPingPeriod * 1000,
                                sendPingPeriod * 1000);
                        AbxLog.d(
                                "SKB:: Connect success, ping period " + sendPingPeriod + "s, start repeat!",
                                true);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final String buildIdentifier() {
        String igawId = storage.getString(DataKey.STRING_IGAW_ID, (String) null);
        String gaid = storage.getString(DataKey.STRING_GAID, (String) null);
        int socketAliveVer = storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        // Version 0 returns the stored igaw id as is, which may be null; version 1 needs a GAID;
        // -1 when unset, and any other version, give null.
        switch (socketAliveVer) {
            case 0:
                return igawId;
            case 1:
                {
                    if (gaid != null) {
                        String dataStr = "\"os\":\"0\",\"ccode\":\"C03000\"";
                        String encodedData = Base64Codec.encode(dataStr);
                        // Example: a GAID "abc" gives "0001abc0036" followed by the encoded data
                        // string.
                        StringBuilder sb = new StringBuilder();
                        sb.append("0001");
                        sb.append(gaid);
                        sb.append("0036");
                        sb.append(encodedData);
                        return sb.toString();
                    } else {
                        return null;
                    }
                }
            default:
                return null;
        }
    }
}
