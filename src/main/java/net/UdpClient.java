/*
 * Turns a 17-character tracking string into a dotted host and a port, then sends message as one
 * UDP datagram. The first 12 characters form the host, and the last 5 form the port. status
 * becomes 200 once the datagram is handed to the socket and 201 for a null message. When parsing
 * failed, or the send throws an IOException, status is left unchanged.
 */
package net;

import android.net.TrafficStats;

import io.selvedex.sdk.component.AbxLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UdpClient {

    public String host = null;
    public int port = -1;
    public String message;
    public int status = 0;

    public UdpClient(String trackingUrl, String message) {
        // parsePort throws NumberFormatException from this constructor if the last five characters
        // are not digits.
        this.host = parseHost(trackingUrl);
        this.port = parsePort(trackingUrl);
        this.message = message;
        AbxLog.d("SKB:: Attempting to connect to " + this.host + ":" + this.port, true);
    }

    public void send() {
        // Returns silently when the tracking string was not 17 characters long.
        if (host == null || port == -1) return;

        if (message == null) {
            AbxLog.d("SKB:: Message is invalid. Skip this turn.", true);
            status = 201;
            return;
        }

        // Tags this thread's socket traffic for network statistics, as RequestBuilder does.
        TrafficStats.setThreadStatsTag(Math.abs((int) Thread.currentThread().getId()));

        /* DatagramSocket 생성 */
        try (DatagramSocket socket = new DatagramSocket()) {

            InetAddress serverAddress = InetAddress.getByName(host);
            // The message is encoded in the platform's default charset.
            byte[] sendMessage = message.getBytes();

            // 1. 전송할 메시지를 패킷에 담는다.
            DatagramPacket sendPacket = new DatagramPacket(
                    sendMessage,
                    sendMessage.length,
                    serverAddress,
                    port
            );

            // 2. send(packet) 함수를 사용하여 메시지를 전송한다.
            socket.send(sendPacket);

            // Set only after socket.send returns without an exception.
            status = 200;
            AbxLog.d("SKB:: Client sent " + message + " to the server.", true);
        } catch (IOException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }

        TrafficStats.clearThreadStatsTag();

        return;
    }

    public final String parseHost(String trackingUrl) {
        if (trackingUrl == null || trackingUrl.length() != 17) return null;

        String host = trackingUrl.substring(0, 12);
        String hostString = "";

        for (int i = 0; i < host.length(); i += 3) {
            hostString += host.substring(i, i + 3) + ".";
        }

        return hostString.substring(0, 15);
    }

    public final int parsePort(String trackingUrl) {
        if (trackingUrl == null || trackingUrl.length() != 17) return -1;

        String trackingUrlPort = trackingUrl.substring(12, 17);
        // A leading '0' is skipped before parsing, so "08080" gives port 8080.
        if (trackingUrlPort.charAt(0) == '0') {
            return Integer.parseInt(trackingUrlPort.substring(1, 5));
        } else {
            return Integer.parseInt(trackingUrlPort);
        }
    }
}
