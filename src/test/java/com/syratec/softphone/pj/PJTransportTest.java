/*
 * Opens UDP, TLS and TCP transports on a softphone obtained through Registrar and checks them from
 * outside with plain Java sockets: a hand-built SIP OPTIONS request over UDP, a TLS client
 * handshake, and refused configurations. Each test gets its own softphone, stopped after it, and
 * the TLS test writes its trust store and CA list under target.
 */
package com.syratec.softphone.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syratec.softphone.CAListHelper;
import com.syratec.softphone.TlsSettings;
import com.syratec.softphone.Transport;
import com.syratec.softphone.TransportConf;
import com.syratec.softphone.TransportManager;
import com.syratec.softphone.TransportType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PJTransportTest
{
    private static final String DIR = "src/test/resources/com/syratec/softphone/pj/";
    private PJSoftphone phone;
    private TransportManager manager;

    @Before
    public void setUp() throws Exception
    {
        phone = Registrar.softphone(null);
        manager = phone.getTransportManager();
    }

    @After
    public void tearDown() throws Exception
    {
        phone.stop();
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static void options(DatagramSocket s, int port, int cseq) throws IOException
    {
        // A minimal OPTIONS request whose Via names the sending socket's port and carries rport,
        // so the reply comes back to s; the branch and CSeq use cseq, so each request is its own
        // transaction.
        byte[] b = ("OPTIONS sip:x@127.0.0.1:" + port + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort()
                + ";branch=z9hG4bK" + cseq + ";rport\r\nMax-Forwards: 70\r\nFrom: <sip:t@127.0.0.1>;tag=1\r\n"
                + "To: <sip:x@127.0.0.1>\r\nCall-ID: c1\r\nCSeq: " + cseq + " OPTIONS\r\nContent-Length: 0\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
    }

    @Test
    public void udpTakesFirstFreePortDropsWhileDisabledAndFreesPortOnClose() throws Exception
    {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
        {
            // The transport is given the port s holds as its start, so it must move on to the next
            // one; if s holds 40000, the requests go to 40001.
            int port = s.getLocalPort() + 1;
            Transport t = manager.openTransport(TransportType.UDP,
                    new TransportConf.Builder(port - 1, 10).boundAddr("127.0.0.1").build());
            t.setDisabled();
            options(s, port, 1);
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            s.setSoTimeout(500);
            // While the transport is disabled, the request draws no reply within 500 ms.
            assertThrows(SocketTimeoutException.class, () -> s.receive(p));
            t.setEnabled();
            options(s, port, 2);
            s.setSoTimeout(5000);
            s.receive(p);
            // The first reply received carries CSeq 2, so the request sent while disabled was
            // dropped rather than answered late.
            assertEquals("2 OPTIONS", Registrar.header(new String(p.getData(), 0, p.getLength()), "CSeq"));

            t.closeTransport();
            // Closing releases the port at once.
            assertTrue(TransportConf.checkPort(port));
            // A second close of the same transport throws.
            assertThrows(PJSoftphoneException.class, t::closeTransport);
        }
    }

    @Test
    public void tlsHandshakesWithTheCertificateAndKeyAndRequiresClientCertWhenAsked() throws Exception
    {
        // The server certificate is the only entry of a fresh trust store, which both feeds the
        // engine's CA list file and makes the client trust the server.
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                new FileInputStream(DIR + "cert.pem"));
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("test", cert);
        File ksFile = new File("target/trust.ks");
        File caFile = new File("target/calist.pem");
        try (FileOutputStream out = new FileOutputStream(ksFile))
        {
            ks.store(out, "changeit".toCharArray());
        }
        CAListHelper.writeCAListFile(caFile, false, ksFile, "changeit");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers are given, so this client has no certificate to present.
        ctx.init(null, tmf.getTrustManagers(), null);

        for (boolean require : new boolean[] {false, true})
        {
            TlsSettings tls = new TlsSettings.Builder().certFile(DIR + "cert.pem").privKeyFile(DIR + "key.pem")
                    .password("secret").caListFile(caFile.getPath()).verifyClient(require).requireClientCert(require)
                    .build();
            int port = freePort();
            Transport t = manager.openTransport(TransportType.TLS,
                    new TransportConf.Builder(port, 0).boundAddr("127.0.0.1").tlsSettings(tls).build());
            try (SSLSocket s = (SSLSocket)ctx.getSocketFactory().createSocket("127.0.0.1", port))
            {
                s.setSoTimeout(5000);
                if (require)
                {
                    // With a client certificate required the handshake fails; the read is included
                    // because under TLS 1.3 the client may finish its side before the server's
                    // refusal arrives.
                    assertThrows(SSLException.class, () -> {
                        s.startHandshake();
                        s.getInputStream().read();
                    });
                }
                else
                {
                    s.startHandshake();
                    // Without the requirement, the server presents the configured certificate
                    // first in its chain.
                    assertEquals(cert, s.getSession().getPeerCertificates()[0]);
                }
            }
            // Each round closes its transport before the next round opens one on a new port.
            t.closeTransport();
        }
    }

    @Test
    public void missingFilesBadAddressesAndTakenPortsAreRefused() throws Exception
    {
        TlsSettings missing = new TlsSettings.Builder().certFile(DIR + "cert.pem")
                .privKeyFile(DIR + "none.pem").build();
        // A private key file that does not exist makes opening fail.
        assertThrows(PJSoftphoneException.class, () -> manager.openTransport(TransportType.TLS,
                new TransportConf.Builder(0, 0).tlsSettings(missing).build()));
        assertThrows(PJSoftphoneException.class, () -> manager.openTransport(TransportType.UDP,
                new TransportConf.Builder(0, 0).boundAddr("127.0.0.300").build()));
        TransportConf taken = new TransportConf.Builder(freePort(), 0).boundAddr("127.0.0.1").build();
        manager.openTransport(TransportType.TCP, taken);
        // Opening the same TCP configuration again fails because the first transport still holds
        // the port.
        assertThrows(PJSoftphoneException.class, () -> manager.openTransport(TransportType.TCP, taken));
    }
}
