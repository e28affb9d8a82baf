/*
 * Checks the argument rules of the configuration classes, where null arguments throw
 * NullPointerException and empty strings or negative numbers throw IllegalArgumentException. Other
 * tests cover the TransportConf port limits, TransportConf.checkPort against a port held by a
 * socket, and how DTMFChar.asString orders its characters.
 */
package com.syratec.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class ConfTest {
    private static final Class<IllegalArgumentException> IAE = IllegalArgumentException.class;
    private static final Class<NullPointerException> NPE = NullPointerException.class;

    @Test
    public void accountConfRefusesBadInput() {
        // One builder serves every setter check below.
        AccountConf.Builder b = new AccountConf.Builder("sip:a@127.0.0.1");
        assertThrows(NPE, () -> new AccountConf.Builder(null));
        assertThrows(IAE, () -> new AccountConf.Builder(""));
        assertThrows(IAE, () -> b.priority(-1));
        assertThrows(IAE, () -> b.regUri(""));
        assertThrows(IAE, () -> b.addProxy(""));
        assertThrows(NPE, () -> b.addCredential(null));
        assertThrows(IAE, () -> b.regTimeout(-1));
        assertThrows(IAE, () -> b.regDelayBeforeRefresh(-1));
        assertThrows(IAE, () -> b.unregTimeout(-1));
        assertThrows(IAE, () -> b.sipKaInterval(-1));
        assertThrows(NPE, () -> b.sipKaData(null));
    }

    @Test
    public void transportConfRefusesPortsOutOfRange() {
        // The port must lie in 0 to 65535 and the range must not be negative.
        assertThrows(IAE, () -> new TransportConf.Builder(-1, 0));
        assertThrows(IAE, () -> new TransportConf.Builder(65536, 0));
        assertThrows(IAE, () -> new TransportConf.Builder(5060, -1));
        // The port plus the range may reach 65535 but not exceed it, so 65000 + 535 is accepted
        // while 65000 + 536 is refused.
        assertEquals(535, new TransportConf.Builder(65000, 535).build().getPortRange());
        assertThrows(IAE, () -> new TransportConf.Builder(65000, 536));
        assertThrows(IAE, () -> new TransportConf.Builder(0, 0).boundAddr(""));
        assertThrows(IAE, () -> new TransportConf.Builder(0, 0).publicAddr(""));
        // An impossible port throws rather than returning false.
        assertThrows(IAE, () -> TransportConf.checkPort(65536));
    }

    @Test
    public void checkPortSeesAPortInUse() throws Exception {
        int port;
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = held.getLocalPort();
            assertFalse(TransportConf.checkPort(port));
        }
        // Once the socket is closed, the same port counts as free again.
        assertTrue(TransportConf.checkPort(port));
    }

    @Test
    public void tlsSettingsRefuseEmptyAndNull() {
        TlsSettings.Builder b = new TlsSettings.Builder();
        assertThrows(IAE, () -> b.caListFile(""));
        assertThrows(IAE, () -> b.certFile(""));
        assertThrows(IAE, () -> b.privKeyFile(""));
        assertThrows(IAE, () -> b.password(""));
        assertThrows(NPE, () -> b.method(null));
        assertThrows(NPE, () -> b.qosType(null));
    }

    @Test
    public void credInfoRefusesEmptySchemeAndUser() {
        CredInfo.DataType plain = CredInfo.DataType.PLAIN_PASSWD;
        // The realm and the password data may be empty, but the scheme and the user may not, and a
        // null in any argument throws.
        assertEquals("", new CredInfo("", "digest", "u", plain, "").getRealm());
        assertThrows(IAE, () -> new CredInfo("*", "", "u", plain, "p"));
        assertThrows(IAE, () -> new CredInfo("*", "digest", "", plain, "p"));
        assertThrows(NPE, () -> new CredInfo(null, "digest", "u", plain, "p"));
        assertThrows(NPE, () -> new CredInfo("*", "digest", "u", null, "p"));
        assertThrows(NPE, () -> new CredInfo("*", "digest", "u", plain, null));
    }

    @Test
    public void dtmfCharsMakeOneString() {
        // Characters come out in array order, including STAR as '*' and HASH as '#'.
        assertEquals("19*#AD", DTMFChar.asString(new DTMFChar[] { DTMFChar.DIGIT_1, DTMFChar.DIGIT_9,
                DTMFChar.STAR, DTMFChar.HASH, DTMFChar.A, DTMFChar.D }));
    }
}
