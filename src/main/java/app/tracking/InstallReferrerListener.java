/*
 * Receives the Play Install Referrer connection result, copies the referrer details into an
 * InstallReferrerInfo, and then releases a CountDownLatch so a caller waiting on it can read the
 * result. Each callback path counts the latch down once. A failing response code or a service
 * disconnect records a code instead of details, and a successful setup stores the referrer string,
 * its abx_tid parameter and the two timestamps.
 */
package app.tracking;

import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class InstallReferrerListener implements InstallReferrerStateListener {
    public final InstallReferrerClient client;
    public final CountDownLatch latch;
    public final InstallReferrerInfo collector;

    public InstallReferrerListener(InstallReferrerInfo collector, InstallReferrerClient client, CountDownLatch latch) {
        this.collector = collector;
        this.client = client;
        this.latch = latch;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // 0 is the library's OK response; any other code is recorded and the connection closed
        // without reading details.
        if (responseCode != 0) {
            InstallReferrerInfo.setResponseCode(collector, responseCode);
            client.endConnection();
            latch.countDown();
            return;
        }
        try {
            ReferrerDetails details = client.getInstallReferrer();
            if (details != null) {
                collector.referrer = details.getInstallReferrer();
                if (!CommonUtils.isNullOrEmpty(collector.referrer)) {
                    try {
                        // The referrer has query-string form, so it is appended after "?" to a
                        // fixed URL and Uri reads abx_tid from it; a parse failure is logged and
                        // the timestamps are still read.
                        String tid =
                                Uri.parse("http://referrer.example?" + collector.referrer)
                                        .getQueryParameter("abx_tid");
                        if (!CommonUtils.isNullOrEmpty(tid)) {
                            collector.tid = tid;
                        }
                    } catch (Exception e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                }
                long clickTimestamp = details.getReferrerClickTimestampSeconds();
                // Zero timestamps are skipped, so those fields keep their earlier values.
                if (clickTimestamp != 0L) {
                    collector.referrerClickTimestampSeconds = clickTimestamp;
                }
                long installBeginTimestamp = details.getInstallBeginTimestampSeconds();
                if (installBeginTimestamp != 0L) {
                    collector.installBeginTimestampSeconds = installBeginTimestamp;
                }
            }
        } catch (RemoteException e) {
            // A RemoteException keeps whatever was already stored, and the connection is still
            // closed and the latch released below.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        client.endConnection();
        latch.countDown();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // A disconnect records -1 and releases the latch without calling endConnection.
        InstallReferrerInfo.setResponseCode(collector, -1);
        latch.countDown();
    }
}
