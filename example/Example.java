/*
 * Runs a command-line softphone that answers every incoming call, sends DTMF digits once the call
 * is confirmed, and hangs up after a set number of seconds. The handlers given to the
 * SoftphoneConf builder drive each call: the incoming-call handler answers and schedules the
 * hangup on TIMER, the media handler connects media when it turns ACTIVE, and the call-state
 * handler dials the digits on CONFIRMED. The main thread parses the arguments, starts the phone,
 * opens one UDP transport and adds an account on it, registering only when registrar details are
 * given. It then blocks on standard input and stops the phone once the input ends.
 */
import com.syratec.softphone.Account;
import com.syratec.softphone.AccountConf;
import com.syratec.softphone.Call;
import com.syratec.softphone.CallMediaState;
import com.syratec.softphone.CallState;
import com.syratec.softphone.Codec;
import com.syratec.softphone.CredInfo;
import com.syratec.softphone.DTMFChar;
import com.syratec.softphone.RegistrationHandler;
import com.syratec.softphone.SipStatusCode;
import com.syratec.softphone.SoftphoneException;
import com.syratec.softphone.SoundDevice;
import com.syratec.softphone.SoundDeviceManager;
import com.syratec.softphone.Transport;
import com.syratec.softphone.TransportConf;
import com.syratec.softphone.TransportType;
import com.syratec.softphone.pj.LogConf.FileFlag;
import com.syratec.softphone.pj.LogConf.LogLevel;
import com.syratec.softphone.pj.MediaConf;
import com.syratec.softphone.pj.PJLogConf;
import com.syratec.softphone.pj.PJSoftphone;
import com.syratec.softphone.pj.SoftphoneConf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A caller's part: starts the softphone, answers incoming calls, sends DTMF digits and hangs up.
 */
public final class Example {

    private static final String USAGE = "usage: Example <log file> <local UDP port> <account address, e.g. sip:alice@127.0.0.1>"
            + " <hangup after seconds> <DTMF digits> [<registrar URI> <user> <password>]";
    /**
     * A single daemon thread, so scheduled hangups run one at a time and a hangup still pending
     * does not keep the JVM alive once main returns.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "hangup timer");
        thread.setDaemon(true);
        return thread;
    });

    public static void main(String[] args) throws Exception {
        // Five arguments run without registration, and eight add the registrar URI, user and
        // password; any other count exits with status 2.
        if (args.length != 5 && args.length != 8) {
            usage();
        }
        // Arguments are parsed before anything starts, so bad input exits before a softphone is
        // created.
        final int port = parse(args[1]);
        final int hangupSeconds = parse(args[3]);
        final DTMFChar[] digits = digits(args[4]);

        SoftphoneConf conf = new SoftphoneConf.Builder(
                (account, call, remoteInfo, lineLoad) -> {
                    System.out.println("incoming call from " + remoteInfo + ", line load " + lineLoad);
                    try {
                        // A provisional 180 goes out before the final 200; if either answer
                        // throws, the handler returns and no hangup is scheduled for the call.
                        call.answer(180, "Ringing");
                        call.answer(200, "OK");
                    } catch (SoftphoneException e) {
                        System.out.println("answer failed: " + e.getMessage());
                        return;
                    }
                    // The delay counts from the answer, and zero hangs up at once; hangup checks
                    // isActive, so a call the remote side already ended is skipped.
                    TIMER.schedule(() -> hangup(call), hangupSeconds, TimeUnit.SECONDS);
                },
                (call, state) -> {
                    System.out.println("call " + call.getId() + " media " + state);
                    if (state == CallMediaState.ACTIVE) {
                        // Media is connected only on ACTIVE; the handler also sees every other
                        // media state and only prints those.
                        run(() -> call.connectCallMedia());
                    }
                })
                .callStateHandler((call, state, text, code, reason) -> {
                    // The status code may be null, and it is then printed as an empty field.
                    System.out.println("call " + call.getId() + " " + state + " (" + (code == null ? "" : code.getCode()) + " " + reason + ")");
                    if (state == CallState.CONFIRMED) {
                        // Digits are sent on each CONFIRMED event, so the same list goes to every
                        // answered call.
                        run(() -> call.dialDtmf(digits));
                    }
                })
                .registrationHandler(new RegistrationHandler() {
                    public void onRegistrationStarted(Account account) {
                        System.out.println("registration started");
                    }

                    public void onUnregistrationStarted(Account account) {
                        System.out.println("unregistration started");
                    }

                    public void onRegistrationState(Account account, SipStatusCode code, String reason, int expiration) {
                        System.out.println("registration " + (code == null ? "" : code.getCode()) + " " + reason + ", expires " + expiration);
                    }
                })
                .build();

        // The log is written to the first argument, and FileFlag.REWRITE is passed for that file.
        PJSoftphone phone = PJSoftphone.create(conf, new PJLogConf(false, LogLevel.INFO, LogLevel.ERROR, args[0], FileFlag.REWRITE),
                new MediaConf.Builder().build());
        // The codec, sound device, transport and account managers are used only after start.
        phone.start();
        for (Codec codec : phone.getCodecManager().getCodecs()) {
            System.out.println("codec " + codec.getName());
        }
        SoundDeviceManager sound = phone.getSoundDeviceManager();
        for (SoundDevice device : sound.getInputDevices()) {
            System.out.println("input device " + device.getFullName());
        }
        for (SoundDevice device : sound.getOutputDevices()) {
            System.out.println("output device " + device.getFullName());
        }

        // A range of 0 after the port keeps the transport on exactly the given port.
        Transport transport = phone.getTransportManager().openTransport(TransportType.UDP, new TransportConf.Builder(port, 0).build());
        AccountConf.Builder account = new AccountConf.Builder(args[2]).sipTransport(transport);
        // The credential uses realm "*" and the digest scheme with a plain password, and it is
        // added only when a registrar is given.
        if (args.length == 8) {
            account.regUri(args[5]).addCredential(new CredInfo("*", "digest", args[6], CredInfo.DataType.PLAIN_PASSWD, args[7]));
        }
        Account added = phone.getAccountManager().addAccount(account.build());
        if (args.length == 8) {
            // Registration is requested only after addAccount returns; without a registrar the
            // account just receives calls.
            added.register();
        }
        System.out.println("listening on UDP port " + port + "; end the input or press Ctrl-C to stop");

        // Each byte read is discarded, and read returns -1 only at end of input, which is what
        // leads to the stop below.
        while (System.in.read() >= 0) {
        }
        phone.stop();
    }

    /**
     * Like Runnable, but it may throw SoftphoneException, so handler lambdas can call the checked
     * call methods.
     */
    private interface Action {
        void run() throws SoftphoneException;
    }

    /**
     * Prints a failure instead of letting the exception leave a handler.
     */
    private static void run(Action action) {
        try {
            action.run();
        } catch (SoftphoneException e) {
            System.out.println("failed: " + e.getMessage());
        }
    }

    /**
     * Declines with 603 only while the call is still active.
     */
    private static void hangup(Call call) {
        try {
            if (call.isActive()) {
                call.hangup(603, "Decline");
            }
        } catch (SoftphoneException e) {
            System.out.println("hangup failed: " + e.getMessage());
        }
    }

    /**
     * System.exit does not return normally, so the return of 0 only satisfies the compiler.
     */
    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            usage();
            return 0;
        }
    }

    /**
     * Each character is matched against the one-character string of every constant, and the match
     * is case-sensitive: "1#" gives DIGIT_1 and HASH, while a lowercase "a" matches nothing and
     * exits through usage.
     */
    private static DTMFChar[] digits(String text) {
        List<DTMFChar> digits = new ArrayList<>();
        for (char c : text.toCharArray()) {
            DTMFChar found = null;
            for (DTMFChar digit : DTMFChar.values()) {
                if (DTMFChar.asString(new DTMFChar[] {digit}).charAt(0) == c) {
                    found = digit;
                }
            }
            if (found == null) {
                usage();
            }
            digits.add(found);
        }
        return digits.toArray(new DTMFChar[0]);
    }

    private static void usage() {
        System.err.println(USAGE);
        System.exit(2);
    }
}
