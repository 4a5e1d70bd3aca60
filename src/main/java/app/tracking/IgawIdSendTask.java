/*
 * Repeating timer task that sends the manager's identifier to a fixed address over UdpClient.
 * Status 200 and 201 only log, so the repetition continues; any other status calls manager.stop,
 * which cancels the manager's timer and with it this task.
 */
package app.tracking;

import net.UdpClient;
import io.selvedex.sdk.component.AbxLog;

import java.util.TimerTask;

public class IgawIdSendTask extends TimerTask {

    public final String address;
    public final SocketKeepAliveManager manager;

    public IgawIdSendTask(SocketKeepAliveManager manager, String address) {
        super();
        this.manager = manager;
        this.address = address;
    }

    @Override
    public void run() {
        UdpClient request = new UdpClient(address, manager.buildIdentifier());
        request.send();
        if (request.status == 200) {
            AbxLog.d("SKB:: Sending igaw_id is complete.", true);
        } else if (request.status == 201) {
            AbxLog.d("SKB:: Sending igaw_id is skipped.", true);
        } else {
            AbxLog.d("SKB:: Sending igaw_id is failed.", true);
            manager.stop();
        }
    }
}
