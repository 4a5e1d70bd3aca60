/*
 * Builds UdpClient from address strings to check that only a 17-digit string is split into a
 * dotted host and a port. Any other length leaves the host null, and send then keeps status 0. A
 * null message makes send set status 201.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpClientTest {

    @Test
    public void onlyASeventeenCharacterAddressIsUsed() {
        // The first 12 digits become four dotted groups of three, and the last five digits, 04200,
        // become port 4200.
        UdpClient fourDigitPort = new UdpClient("12700000000104200", "ping");
        assertEquals("127.000.000.001", fourDigitPort.host);
        assertEquals(4200, fourDigitPort.port);
        assertEquals(54321, new UdpClient("12700000000154321", "ping").port);

        // With 16 digits nothing is parsed, so host stays null.
        UdpClient tooShort = new UdpClient("1270000000014200", "ping");
        assertNull(tooShort.host);
        tooShort.send();
        assertEquals(0, tooShort.status);
        // a missing message is skipped, not sent
        UdpClient noMessage = new UdpClient("12700000000104200", null);
        noMessage.send();
        // The skipped send leaves status at 201.
        assertEquals(201, noMessage.status);
    }
}
