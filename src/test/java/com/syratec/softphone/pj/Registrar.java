package com.syratec.softphone.pj;

import com.syratec.softphone.RegistrationHandler;
import com.syratec.softphone.pj.LogConf.FileFlag;
import com.syratec.softphone.pj.LogConf.LogLevel;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A registrar on 127.0.0.1 over UDP or TCP: 401 with a digest challenge (realm "test") without
 * credentials, 403 when the digest is not that of the password, else 200 granting half the
 * Expires asked. With no password it answers nothing.
 */
final class Registrar implements Closeable
{
    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    final int port;
    private final String password;
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    Registrar(boolean overTcp, String password) throws IOException
    {
        this.password = password;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        udp = overTcp ? null : new DatagramSocket(0, lo);
        tcp = overTcp ? new ServerSocket(0, 1, lo) : null;
        port = overTcp ? tcp.getLocalPort() : udp.getLocalPort();
        Thread thread = new Thread(this::serve, "registrar");
        thread.setDaemon(true);
        thread.start();
    }

    static PJSoftphone softphone(RegistrationHandler handler) throws PJSoftphoneException
    {
        SoftphoneConf.Builder b = new SoftphoneConf.Builder((acc, call, info, load) -> {}, (call, state) -> {});
        SoftphoneConf conf = handler == null ? b.build() : b.registrationHandler(handler).build();
        PJSoftphone phone = PJSoftphone.create(conf, new PJLogConf(true, LogLevel.DEBUG, LogLevel.ERROR,
                "target/sip-test.log", FileFlag.APPEND), new MediaConf.Builder().build());
        phone.start();
        return phone;
    }

    static String header(String msg, String name)
    {
        Matcher m = Pattern.compile("(?mi)^" + name + ":\\s*(.*?)\\r?$").matcher(msg);
        return m.find() ? m.group(1) : null;
    }

    static String md5(String s)
    {
        try
        {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void serve()
    {
        try
        {
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            while (udp != null)
            {
                udp.receive(p);
                byte[] r = answer(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            }
            Socket s = tcp.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder msg = new StringBuilder();
            for (String line; (line = in.readLine()) != null; msg.append(line).append("\r\n"))
            {
                if (line.isEmpty() && msg.length() > 0)
                {
                    s.getOutputStream().write(answer(msg.toString()));
                    msg.setLength(0);
                }
            }
        }
        catch (IOException e)
        {
            // closed
        }
    }

    private byte[] answer(String req)
    {
        requests.add(req);
        if (password == null)
        {
            return new byte[0];
        }
        String status = "200 OK";
        String extra = "";
        String auth = header(req, "Authorization");
        int expires = Integer.parseInt(header(req, "Expires"));
        if (auth == null)
        {
            status = "401 Unauthorized";
            extra = "WWW-Authenticate: Digest realm=\"test\", nonce=\"" + System.nanoTime() + "\", qop=\"auth\"\r\n";
        }
        else if (!digestOk(auth))
        {
            status = "403 Forbidden";
        }
        else if (expires > 0)
        {
            extra = "Contact: " + header(req, "Contact") + ";expires=" + expires / 2 + "\r\n";
        }
        StringBuilder r = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String h : new String[] {"Via", "From", "To", "Call-ID", "CSeq"})
        {
            r.append(h).append(": ").append(header(req, h)).append("\r\n");
        }
        r.append(extra).append("Content-Length: 0\r\n\r\n");
        return r.toString().getBytes(StandardCharsets.UTF_8);
    }

    private boolean digestOk(String auth)
    {
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth);
        while (m.find())
        {
            p.put(m.group(1), m.group(2));
        }
        String ha1 = md5(p.get("username") + ":test:" + password);
        String ha2 = md5("REGISTER:" + p.get("uri"));
        String expected = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
        return "test".equals(p.get("realm")) && expected.equals(p.get("response"));
    }

    @Override
    public void close() throws IOException
    {
        if (udp != null)
        {
            udp.close();
        }
        if (tcp != null)
        {
            tcp.close();
        }
    }
}
