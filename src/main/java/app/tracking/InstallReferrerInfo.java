/*
 * Mutable record of one install referrer lookup. The context is fixed at construction. The
 * referrer, tid, both timestamps and the response code are filled in afterwards as results arrive.
 */
package app.tracking;

import android.content.Context;

/**
 * What the Install Referrer API reported for this install. Fields stay null or 0 when unknown.
 */
public class InstallReferrerInfo {
    public final Context context;
    public String referrer;
    /** The referrer's abx_tid parameter. */
    public String tid;
    public long referrerClickTimestampSeconds;
    public long installBeginTimestampSeconds;
    /** The setup response code when it was not OK, or -1 after a disconnect. */
    public int responseCode;

    public InstallReferrerInfo(Context context) {
        this.context = context;
    }

    /**
     * Static setter that records a setup failure code, or -1 after a disconnect, on an info object
     * the caller holds.
     */
    public static void setResponseCode(InstallReferrerInfo info, int responseCode) {
        info.responseCode = responseCode;
    }
}
