/*
 * Tests incoming calls end to end against Caller, a minimal SIP client written in the test that
 * sends UDP requests and reads RTP on loopback. start builds a softphone whose handlers put each
 * incoming call into the incoming queue and append media and call-state events to events as text.
 * It then opens a UDP transport on a free port and adds an account whose media ports lie in a
 * range of 20 from rtpBase. Each test drives the caller, answers or ends calls through the Call
 * API, and uses await to wait for event strings. Media events read "id state hasMedia" and call
 * events read "id text code".
 */
package com.syratec.softphone.pj;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;

import com.syratec.softphone.Account;
import com.syratec.softphone.AccountConf;
import com.syratec.softphone.Call;
import com.syratec.softphone.CallInfo;
import com.syratec.softphone.CallState;
import com.syratec.softphone.Codec;
import com.syratec.softphone.DTMFChar;
import com.syratec.softphone.SoftphoneException;
import com.syratec.softphone.Transport;
import com.syratec.softphone.TransportConf;
import com.syratec.softphone.TransportType;
import com.syratec.softphone.pj.LogConf.FileFlag;
import com.syratec.softphone.pj.LogConf.LogLevel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PJCallTest {

    static final InetAddress LOOP = InetAddress.getLoopbackAddress();
    /**
     * The formats that follow "RTP/AVP" in the caller's m-line, which offer payload types 0
     * (PCMU), 8 (PCMA) and 96 (telephone-event).
     */
    static final String OFFER = "0 8 96\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:96 telephone-event/8000\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each entry holds the handler's account, call, remote info and line load, in that order.
     */
    private final BlockingQueue<Object[]> incoming = new LinkedBlockingQueue<>();
    /**
     * A synchronized list, since handlers append from softphone threads while await calls contains
     * on the test thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private PJSoftphone phone;
    private Account account;
    private Caller caller;
    private int rtpBase;
    private java.io.File log;

    @Before
    public void start() throws Exception {
        SoftphoneConf conf = new SoftphoneConf.Builder(
                (account, call, remote, load) -> incoming.add(new Object[] {account, call, remote, load}),
                (call, state) -> events.add(call.getId() + " " + state + " " + media(call)))
                .callStateHandler((call, state, text, code, reason) -> events.add(call.getId() + " " + text + " " + code.getCode()))
                .build();
        // The log goes to a temporary file, which the first test reads back to find the SIP
        // messages.
        phone = PJSoftphone.create(conf, new PJLogConf(true, LogLevel.DEBUG, LogLevel.ERROR, (log = tmp.newFile()).getPath(), FileFlag.REWRITE),
                PJSoftphoneTest.media());
        phone.start();
        int port;
        // A free port is found by binding and closing a socket, so the softphone can take that
        // port next.
        try (DatagramSocket s = new DatagramSocket(0, LOOP)) {
            port = s.getLocalPort();
        }
        // Media ports run from rtpBase to rtpBase + 20, for example 50100 to 50120 when port is
        // 50000, and the base falls back to 20000 when port + 120 could pass 65535.
        rtpBase = port < 65000 ? port + 100 : 20000;
        Transport transport = phone.getTransportManager().openTransport(TransportType.UDP,
                new TransportConf.Builder(port, 0).boundAddr("127.0.0.1").build());
        account = phone.getAccountManager().addAccount(new AccountConf.Builder("sip:bob@127.0.0.1").sipTransport(transport)
                .mediaTranportConf(new TransportConf.Builder(rtpBase, 20).boundAddr("127.0.0.1").build()).build());
        // The caller needs the softphone's SIP port, so it is created after the transport is open.
        caller = new Caller(port);
    }

    @After
    public void stop() throws Exception {
        // Null when start failed before the caller was created.
        if (caller != null) {
            caller.close();
        }
        phone.stop();
    }

    private void await(String event) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, and the failure message lists every event seen so
        // far.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** hasMedia, called back from a handler too */
    static boolean media(Call call) {
        // Wraps the checked exception so that lambdas and handlers can call hasMedia.
        try {
            return call.hasMedia();
        } catch (SoftphoneException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the next incoming call within 5 seconds and checks that the callback reported this
     * account, the caller's From with its per-call tag, and the expected line load.
     */
    private Call next(int load) throws InterruptedException {
        Object[] in = incoming.poll(5, TimeUnit.SECONDS);
        assertNotNull(in);
        assertEquals(account, in[0]);
        assertEquals(caller.from(), in[2]);
        assertEquals(load, in[3]);
        return (Call) in[1];
    }

    @Test
    public void incomingCallIsAnsweredSendsDtmfAndAudioAndHangsUp() throws Exception {
        caller.invite("bob", OFFER);
        Call call = next(1);
        int id = call.getId();
        await(id + " INCOMING 100");
        // A null reason still yields "Ringing" on the wire, which the caller's receive matches.
        call.answer(180, null);
        caller.receive("180 Ringing");
        await(id + " EARLY 180");
        call.answer(200, "OK");
        String ok = caller.receive("200 OK");
        // The answer keeps PCMU (0) over PCMA (8) with the default priorities, along with the
        // telephone-event type 96 of the offer.
        Matcher m = Pattern.compile("m=audio (\\d+) RTP/AVP 0 96\r\n").matcher(ok);
        assertTrue(ok, m.find());
        int rtpPort = Integer.parseInt(m.group(1));
        assertTrue(rtpPort >= rtpBase && rtpPort <= rtpBase + 20);
        // Empty formats send an ACK without SDP.
        caller.ack(ok, "");
        await(id + " CONFIRMED 200");
        await(id + " ACTIVE true");

        CallInfo info = call.getCallInfo();
        assertEquals(CallInfo.SipRole.UAS, info.getSipRole());
        assertEquals(CallState.CONFIRMED, info.getCallState());
        assertEquals(caller.callId, info.getDialogCallID());
        assertEquals(caller.from(), info.getRemoteInfo());
        assertTrue(info.isRemoteSDPOfferer());
        assertTrue(info.getTotalDuration() >= info.getConnectionDuration());
        assertTrue(call.hasMedia());

        call.dialDtmf(new DTMFChar[] {DTMFChar.DIGIT_1, DTMFChar.DIGIT_2, DTMFChar.HASH});
        // Telephone events 1, 2 and 11 stand for the keys 1, 2 and #, and they come from the same
        // port the answer advertised.
        assertEquals(Arrays.asList(1, 2, 11), caller.dtmf(96));
        assertEquals(rtpPort, caller.from);

        call.connectCallMedia();
        byte[] packet = caller.rtp();
        // Payload type 0 is PCMU, and 12 + 160 bytes is an RTP header plus 20 ms at 8000 samples
        // per second, one byte each; in PCMU 0xff encodes zero amplitude.
        assertEquals(0, packet[1] & 0x7f);
        assertEquals(12 + 160, packet.length);
        assertEquals((byte) 0xff, packet[12]);
        call.disconnectCallMedia();
        // After the media is disconnected, only packets already under way still arrive.
        assertTrue(caller.drain() < 10);

        call.hangup(200, null);
        // The caller must confirm the BYE before the call reaches DISCONNECTED.
        caller.reply(caller.receive("BYE "), "200 OK");
        await(id + " DISCONNECTED 200");
        await(id + " NONE false");
        assertFalse(call.isActive());
        assertFalse(call.hasMedia());
        // message logging puts each SIP message in the log
        String text = new String(java.nio.file.Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("INVITE sip:bob@") && text.contains("SIP/2.0 180 Ringing"));
    }

    @Test(timeout = 30000)
    public void swappedPrioritiesPickTheOtherCodecAndCallerHoldsAndHangsUp() throws Exception {
        for (Codec codec : phone.getCodecManager().getCodecs()) {
            // PCMA gets 200, PCMU 100 and every other codec 0, so the answer picks type 8.
            codec.setPriority(codec.getName().startsWith("PCMA") ? 200 : codec.getName().startsWith("PCMU") ? 100 : 0);
        }
        caller.invite("anyone", OFFER);
        Call call = next(1);
        call.answer(200, null);
        String ok = caller.receive("200 OK");
        assertTrue(ok, ok.contains(" RTP/AVP 8 96\r\n"));
        caller.ack(ok, "");
        await(call.getId() + " CONFIRMED 200");
        await(call.getId() + " ACTIVE true");

        // the caller puts the call on hold and takes it back, while a thread holds the call's
        // lock again and again and the media handler calls back into the call
        final Call held = call;
        // An array, so the lambda can read a flag that the test thread clears after the loop.
        final boolean[] run = {true};
        Thread poller = new Thread(() -> {
            while (run[0]) {
                media(held);
            }
        });
        poller.start();
        for (int i = 0; i < 5; i++) {
            // Each round puts the call on hold with a sendonly offer, which the softphone answers
            // with recvonly, and then resumes it.
            caller.reinvite(OFFER + "a=sendonly\r\n");
            ok = caller.receive("200 OK");
            assertTrue(ok, ok.contains("a=recvonly"));
            caller.ack(ok, "");
            await(call.getId() + " REMOTE_HOLD true");
            // Clearing events makes the next await wait for a fresh event instead of matching an
            // old one.
            events.clear();
            caller.reinvite(OFFER);
            caller.ack(caller.receive("200 OK"), "");
            await(call.getId() + " ACTIVE true");
            events.clear();
        }
        run[0] = false;
        poller.join();

        caller.bye();
        caller.receive("200 OK");
        await(call.getId() + " DISCONNECTED 200");
        assertFalse(call.isActive());

        // no offer in the INVITE: the 200 OK offers the enabled codecs by priority, the ACK answers
        caller.invite("bob", null);
        call = next(1);
        call.answer(200, null);
        ok = caller.receive("200 OK");
        assertTrue(ok, ok.contains(" RTP/AVP 8 0 101\r\n"));
        // There is no media until the ACK brings the answer.
        assertFalse(call.hasMedia());
        caller.ack(ok, "0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n");
        await(call.getId() + " ACTIVE true");
        assertFalse(call.getCallInfo().isRemoteSDPOfferer());
        call.connectCallMedia();
        // The caller's answer chose PCMU, so RTP flows with type 0 even though PCMA has the higher
        // local priority.
        assertEquals(0, caller.rtp()[1] & 0x7f);

        // stopping the softphone ends the call: the caller gets a BYE, the handlers hear of it
        phone.stop();
        caller.receive("BYE ");
        await(call.getId() + " NONE false");
        await(call.getId() + " DISCONNECTED 200");
    }

    @Test
    public void callsEndedBeforeTheAnswer() throws Exception {
        caller.invite("bob", OFFER);
        Call call = next(1);
        // The CANCEL gets its own 200 OK, and the INVITE then ends with 487, which the caller
        // acknowledges.
        caller.cancel();
        caller.receive("200 OK");
        caller.ack(caller.receive("487 Request Terminated"), "");
        await(call.getId() + " DISCONNECTED 487");
        assertFalse(call.isActive());

        caller.invite("bob", OFFER);
        call = next(1);
        // Hanging up before the answer sends the given code as the INVITE's final response.
        call.hangup(486, "Busy Here");
        caller.ack(caller.receive("486 Busy Here"), "");
        await(call.getId() + " DISCONNECTED 486");

        // no codec of the offer in the table; then no offer, and every codec disabled
        for (String offer : new String[] {"18 96\r\na=rtpmap:18 G729/8000\r\na=rtpmap:96 telephone-event/8000\r\n", null}) {
            caller.invite("bob", offer);
            call = next(1);
            try {
                call.answer(200, null);
                fail();
            } catch (PJSoftphoneException e) {
                assertTrue(e.getMessage().contains("codec"));
            }
            caller.ack(caller.receive("488 Not Acceptable Here"), "");
            await(call.getId() + " DISCONNECTED 488");
            // Runs after each round; after the first round it disables every codec for the
            // null-offer round.
            phone.getCodecManager().setGlobalPriority(0);
        }

        // no account at all
        account.deleteAccount();
        caller.invite("bob", OFFER);
        // With no account the INVITE gets a 480 and the incoming handler is never called.
        caller.ack(caller.receive("480 "), "");
        assertNull(incoming.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * A small SIP caller on 127.0.0.1: its requests go over UDP to the softphone, which answers
     * it there and sends RTP to the caller's own RTP socket.
     */
    static final class Caller implements AutoCloseable {
        /**
         * Both sockets take ephemeral loopback ports; the RTP port goes into the SDP offers.
         */
        final DatagramSocket sip = new DatagramSocket(0, LOOP);
        final DatagramSocket rtp = new DatagramSocket(0, LOOP);
        final int port;
        /**
         * n counts calls and sets the Call-ID, branch and From tag; seq is the CSeq of in-dialog
         * requests; from is the source port of the last RTP packet.
         */
        int n;
        int seq;
        String callId;
        String uri;
        String to;
        String contact;
        int from;

        Caller(int port) throws IOException {
            this.port = port;
            // Timeouts turn a missing message into a SocketTimeoutException instead of a hang.
            sip.setSoTimeout(5000);
            rtp.setSoTimeout(5000);
        }

        String from() {
            // The tag changes with n, so each call's From differs.
            return "\"Alice\" <sip:alice@127.0.0.1>;tag=a" + n;
        }

        /**
         * A null offer gives an empty body, sent with Content-Length 0.
         */
        String sdp(String formats) {
            return formats == null ? "" : "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                    + rtp.getLocalPort() + " RTP/AVP " + formats;
        }

        /** a new call, with the SDP offer of these formats and attributes, or none for null */
        void invite(String user, String formats) throws IOException {
            // A new call resets CSeq to 1 and uses new Call-ID, branch and tag values.
            n++;
            callId = "call" + n + "@127.0.0.1";
            uri = "sip:" + user + "@127.0.0.1:" + port;
            to = "<sip:" + user + "@127.0.0.1>";
            seq = 1;
            send("INVITE " + uri, "inv" + n, "1 INVITE", sdp(formats));
        }

        void cancel() throws IOException {
            // It reuses the INVITE's branch and CSeq number, so the CANCEL matches that INVITE's
            // transaction.
            send("CANCEL " + uri, "inv" + n, "1 CANCEL", "");
        }

        /** the ACK of the INVITE's final answer, a new transaction to the Contact for a 2xx */
        void ack(String answer, String formats) throws IOException {
            // The To of the answer carries the softphone's tag, which later in-dialog requests
            // need.
            to = header(answer, "To");
            if (answer.startsWith("SIP/2.0 2")) {
                // The ACK of a 2xx is a new transaction sent to the Contact URI taken from between
                // the angle brackets, with the current CSeq number; the ACK of any other final
                // response reuses the INVITE's branch and request URI.
                contact = header(answer, "Contact").replaceAll(".*<(.*)>.*", "$1");
                send("ACK " + contact, "ack" + n + "-" + seq, seq + " ACK", formats.isEmpty() ? "" : sdp(formats));
            } else {
                send("ACK " + uri, "inv" + n, "1 ACK", "");
            }
        }

        /** an INVITE in the dialog, with a new offer */
        void reinvite(String formats) throws IOException {
            // CSeq goes up for each request in the dialog: after the INVITE with 1, the first
            // re-INVITE uses 2, and its ACK then uses 2 as well.
            seq++;
            send("INVITE " + contact, "inv" + n + "-" + seq, seq + " INVITE", sdp(formats));
        }

        void bye() throws IOException {
            seq++;
            send("BYE " + contact, "bye" + n, seq + " BYE", "");
        }

        void send(String line, String branch, String cseq, String body) throws IOException {
            // Content-Type is added only with a body, and Content-Length counts characters, which
            // equals the byte count because the text is sent as US-ASCII.
            send(line + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort() + ";branch=z9hG4bK" + branch
                    + "\r\nMax-Forwards: 70\r\nFrom: " + from() + "\r\nTo: " + to + "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq
                    + "\r\nContact: <sip:alice@127.0.0.1:" + sip.getLocalPort() + ">\r\n"
                    + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: " + body.length() + "\r\n\r\n" + body);
        }

        void send(String text) throws IOException {
            byte[] b = text.getBytes(US_ASCII);
            sip.send(new DatagramPacket(b, b.length, LOOP, port));
        }

        void reply(String request, String status) throws IOException {
            StringBuilder b = new StringBuilder("SIP/2.0 " + status + "\r\n");
            // The response copies the headers that tie it to the request's transaction and dialog.
            for (String name : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
                b.append(name).append(": ").append(header(request, name)).append("\r\n");
            }
            send(b.append("Content-Length: 0\r\n\r\n").toString());
        }

        /** the next message whose first line has the text */
        String receive(String first) throws IOException {
            // Messages whose first line lacks the text, such as a 100 Trying or a retransmission,
            // are skipped; the first line ends at the first '\r'.
            byte[] b = new byte[4096];
            while (true) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                sip.receive(p);
                String text = new String(b, 0, p.getLength(), US_ASCII);
                if (text.substring(0, text.indexOf('\r')).contains(first)) {
                    return text;
                }
            }
        }

        static String header(String message, String name) {
            // Case-insensitive and line-anchored, it returns the first header of that name and
            // fails the test when the header is absent.
            Matcher m = Pattern.compile("(?mi)^" + name + ":[ \t]*([^\r\n]*)").matcher(message);
            assertTrue(name, m.find());
            return m.group(1);
        }

        byte[] rtp() throws IOException {
            byte[] b = new byte[2048];
            DatagramPacket p = new DatagramPacket(b, b.length);
            rtp.receive(p);
            // Records the sender's port, which the DTMF test compares with the port the softphone
            // advertised.
            from = p.getPort();
            return Arrays.copyOf(b, p.getLength());
        }

        /** the events of telephone-event packets of that type, up to the end of event 11 (#) */
        List<Integer> dtmf(int pt) throws IOException {
            List<Integer> digits = new ArrayList<>();
            while (true) {
                byte[] p = rtp();
                assertEquals(pt, p[1] & 0x7f);
                // Byte 12 is the event and the top bit of byte 13 marks its end; repeated packets
                // of one event are recorded once, and the loop stops at the end of event 11.
                if (digits.isEmpty() || digits.get(digits.size() - 1) != p[12]) {
                    digits.add((int) p[12]);
                }
                if (p[12] == 11 && (p[13] & 0x80) != 0) {
                    return digits;
                }
            }
        }

        /** the number of packets that arrive before 300 ms pass without one, at most 50 */
        int drain() throws IOException {
            // The shorter timeout applies only here and is restored to 5 seconds in the finally
            // block.
            rtp.setSoTimeout(300);
            int count = 0;
            try {
                while (count < 50) {
                    rtp();
                    count++;
                }
            } catch (SocketTimeoutException e) {
                // quiet now
            } finally {
                rtp.setSoTimeout(5000);
            }
            return count;
        }

        @Override
        public void close() {
            sip.close();
            rtp.close();
        }
    }
}
