/*
 * Drives the softphone life cycle and its logging: at most one running instance, start, restart
 * and stop, log files rewritten, appended or filtered by level, daily split files that rename an
 * old log, a background thread that must end on stop, and a log4j layout. The static helpers conf,
 * media and started build the softphone the other engine tests use, with no-op handlers, default
 * media settings and a log file in a temporary folder.
 */
package com.syratec.softphone.pj;

import static org.junit.Assert.*;

import com.syratec.softphone.pj.LogConf.FileFlag;
import com.syratec.softphone.pj.LogConf.LogLevel;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PJSoftphoneTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static SoftphoneConf conf() {
        return new SoftphoneConf.Builder((account, call, remote, load) -> { }, (call, state) -> { }).build();
    }

    static MediaConf media() {
        return new MediaConf.Builder().build();
    }

    static PJSoftphone started(TemporaryFolder dir) throws Exception {
        PJSoftphone phone = PJSoftphone.create(conf(), new PJLogConf(false, LogLevel.INFO, LogLevel.ERROR, dir.newFile().getPath(), FileFlag.REWRITE), media());
        phone.start();
        return phone;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @After
    public void stop() throws Exception {
        // Any softphone a test left running is stopped, because the next create would otherwise
        // return null.
        if (PJSoftphone.get() != null) {
            PJSoftphone.get().stop();
        }
    }

    @Test
    public void logFileIsRewrittenOrAppended() throws Exception {
        File log = tmp.newFile("engine.log");
        Files.write(log.toPath(), "old line\n".getBytes());
        PJSoftphone phone = PJSoftphone.create(conf(), new PJLogConf(false, LogLevel.INFO, LogLevel.ERROR, log.getPath(), FileFlag.REWRITE), media());
        phone.start();
        phone.stop();
        String text = read(log);
        // REWRITE drops the text written before start, while the run's own start line is kept.
        assertFalse(text.contains("old line"));
        assertTrue(text.contains("Softphone started"));

        phone = PJSoftphone.create(conf(), new PJLogConf(false, LogLevel.INFO, LogLevel.ERROR, log.getPath(), FileFlag.APPEND), media());
        phone.start();
        phone.stop();
        // APPEND keeps the previous run's text as an unchanged prefix and adds to it.
        assertTrue(read(log).startsWith(text));
        assertTrue(read(log).length() > text.length());

        // ERROR level keeps the INFO lines out
        phone = PJSoftphone.create(conf(), new PJLogConf(false, LogLevel.ERROR, LogLevel.ERROR, log.getPath(), FileFlag.REWRITE), media());
        phone.start();
        phone.stop();
        // Only the first level changed from INFO to ERROR, so that is the level applied to the
        // file.
        assertEquals("", read(log));
    }

    @Test
    public void secondCreateIsRefusedWhileRunningAndRestartWorks() throws Exception {
        PJLogConf logConf = new PJLogConf(false, LogLevel.INFO, LogLevel.ERROR, tmp.newFile().getPath(), FileFlag.REWRITE);
        PJSoftphone phone = PJSoftphone.create(conf(), logConf, media());
        phone.start();
        // A second create while one softphone is running returns null rather than throwing.
        assertNull(PJSoftphone.create(conf(), logConf, media()));
        phone.restart();
        assertEquals(PJSoftphone.PJSoftphoneState.STARTED, phone.getState());
        phone.stop();
        phone.start();
        assertEquals(PJSoftphone.PJSoftphoneState.STARTED, phone.getState());
        phone.stop();
        PJSoftphone next = PJSoftphone.create(conf(), logConf, media());
        assertNotNull(next);
        next.start();
        assertSame(next, PJSoftphone.get());
    }

    @Test
    public void splitLogGoesToDatedFileAndSwitchesAtOnce() throws Exception {
        File log = new File(tmp.getRoot(), "split.log");
        // an old log left in place is renamed after the day it was last written
        long old = System.currentTimeMillis() - 2 * 24L * 3600 * 1000;
        // The file is backdated by two days, so its date differs from today's.
        Files.write(log.toPath(), "old\n".getBytes());
        log.setLastModified(old);
        // The dated name is the log path plus the '.'yyyy-MM-dd pattern: today's output goes to
        // split.log followed by a dot and today's date, and the old content ends up under the date
        // of its modification time.
        PJSoftphone phone = PJSoftphone.create(conf(), new PJLogConf(false, LogLevel.INFO, LogLevel.ERROR, log.getPath(), FileFlag.APPEND), media(),
                1, 7, tmp.getRoot().getPath(), "split\\.log.*");
        phone.start();
        File dated = new File(log.getPath() + new SimpleDateFormat("'.'yyyy-MM-dd").format(new Date()));
        assertTrue(read(dated).contains("Softphone started"));
        assertEquals("old\n", read(new File(log.getPath() + new SimpleDateFormat("'.'yyyy-MM-dd").format(old))));

        File next = new File(tmp.getRoot(), "next.log");
        // The new log setting is handed to the running engine; the unchanged dated file and the
        // destroy line in next.log show that it takes effect at once, before stop.
        PJNativeSoftphone.get().setLogConf(new PJLogConf(false, LogLevel.INFO, LogLevel.ERROR, next.getPath(), FileFlag.REWRITE));
        String before = read(dated);
        phone.stop();
        assertEquals(before, read(dated));
        assertTrue(read(next).contains("Softphone destroyed"));
    }

    @Test
    public void stopEndsTheCleanerThreadAndRestartSchedulesAgain() throws Exception {
        // Threads alive before the softphone exists are excluded, so only threads it started are
        // counted.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        PJSoftphone phone = PJSoftphone.create(conf(), new PJLogConf(false, LogLevel.INFO, LogLevel.ERROR, tmp.newFile().getPath(), FileFlag.REWRITE), media(),
                7, tmp.getRoot().getPath(), "none");
        phone.start();
        phone.restart();
        phone.stop();
        // a thread left running keeps the JVM from ending
        for (int i = 0; i < 100 && !started(before).isEmpty(); i++) {
            // Polls up to 100 times 20 ms, two seconds in all, since a thread may still be
            // finishing when stop returns.
            Thread.sleep(20);
        }
        assertEquals(Collections.emptySet(), started(before));
    }

    private static Set<Thread> started(Set<Thread> before) {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are ignored because they do not keep the JVM running.
            if (!thread.isDaemon() && !before.contains(thread)) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void log4jConfWritesWithItsPattern() throws Exception {
        File props = tmp.newFile("log4j.properties");
        // The root logger is OFF, yet the engine line still reaches the PJ log file, formatted by
        // the layout given to Log4jLogConf: %p gives INFO and %m the message.
        Files.write(props.toPath(), "log4j.rootLogger=OFF\n".getBytes());
        File log = new File(tmp.getRoot(), "log4j.log");
        Log4jLogConf logConf = new Log4jLogConf(props.getPath(), Log4jLogConf.Log4jConfFileType.PROPERTIES, "'.'yyyy-MM-dd", "[%p] engine: %m%n", false,
                new PJLogConf(false, LogLevel.INFO, LogLevel.ERROR, log.getPath(), FileFlag.REWRITE));
        PJSoftphone phone = PJSoftphone.create(conf(), logConf, media());
        phone.start();
        phone.stop();
        assertTrue(read(log).contains("[INFO] engine: Softphone started"));
    }
}
