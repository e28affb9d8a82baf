/*
 * Checks the static network helpers against real sockets: whether a port is taken, picking a free
 * port from a list, and turning an address into an interface with or without host name lookup. The
 * helpers need a started softphone, and after stop they refuse to run.
 */
package com.syratec.softphone.pj;

import static com.syratec.softphone.IPVersion.IPv4;
import static com.syratec.softphone.SocketType.DATAGRAM;
import static com.syratec.softphone.SocketType.STREAM;
import static com.syratec.softphone.pj.PJNetUtility.AlLowHostResolve.ALLOW;
import static com.syratec.softphone.pj.PJNetUtility.AlLowHostResolve.DISALLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PJNetUtilityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private PJSoftphone softphone;

    @Before
    public void start() throws Exception {
        this.softphone = PJSoftphoneTest.started(this.dir);
    }

    @After
    public void stop() throws Exception {
        this.softphone.stop();
    }

    @Test
    public void portsAndInterfaceComeFromSockets() throws Exception {
        final int free;
        // A socket opened and closed at once gives a port the system has just handed out and
        // released again, used below as the known free port.
        try (DatagramSocket s = new DatagramSocket()) {
            free = s.getLocalPort();
        }
        try (DatagramSocket udp = new DatagramSocket(); ServerSocket tcp = new ServerSocket(0)) {
            final int held = udp.getLocalPort();
            assertFalse(PJNetUtility.checkPort(IPv4, DATAGRAM, held));
            assertFalse(PJNetUtility.checkPort(IPv4, STREAM, tcp.getLocalPort()));
            assertTrue(PJNetUtility.checkPort(IPv4, DATAGRAM, free));
            // With the held port listed first, the search skips it and returns the second entry;
            // with only the held port in the list it throws.
            assertEquals(free, PJNetUtility.getAvailablePort(IPv4, DATAGRAM, new int[] {held, free}));
            assertThrows(PJSoftphoneException.class,
                    () -> PJNetUtility.getAvailablePort(IPv4, DATAGRAM, new int[] {held}));
        }
        assertEquals("127.0.0.1", PJNetUtility.getIPInterface(IPv4, "127.0.0.1", DISALLOW));
        // The name localhost is resolved only when lookup is allowed; a literal address is
        // returned as given.
        assertEquals("127.0.0.1", PJNetUtility.getIPInterface(IPv4, "localhost", ALLOW));
        assertThrows(PJSoftphoneException.class,
                () -> PJNetUtility.getIPInterface(IPv4, "localhost", DISALLOW));
    }

    @Test
    public void refusedAfterStop() throws Exception {
        this.softphone.stop();
        assertThrows(PJSoftphoneIllegalStateException.class,
                () -> PJNetUtility.checkPort(IPv4, DATAGRAM, 0));
    }
}
