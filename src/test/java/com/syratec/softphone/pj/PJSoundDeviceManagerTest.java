/*
 * Tests the sound device manager against a device list kept in a plain text file, whose path is
 * passed in a system property before the softphone is created. Each test gets a fresh softphone
 * with a four-device list, and rewriting that file while the engine runs changes the devices it
 * reports. Play and volume callbacks record strings in the shared events list, and await polls for
 * them because they arrive after the calling method has returned.
 */
package com.syratec.softphone.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.softphone.DefaultDeviceHandler;
import com.syratec.softphone.FileType;
import com.syratec.softphone.InputSoundDevice;
import com.syratec.softphone.OutputSoundDevice;
import com.syratec.softphone.PlayHandler;
import com.syratec.softphone.PlayId;
import com.syratec.softphone.PlayOption;
import com.syratec.softphone.SndDevInactiveException;
import com.syratec.softphone.SndDevOutOfDateException;
import com.syratec.softphone.SoftphoneException;
import com.syratec.softphone.SoundDeviceManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PJSoundDeviceManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private File devices;
    private PJSoftphone softphone;
    private SoundDeviceManager manager;

    @Before
    public void setUp() throws Exception
    {
        devices = new File(tmp.getRoot(), "devices");
        // Each line gives direction, name and driver; the first line of each direction becomes its
        // default and active device.
        writeDevices("in, Mic, alsa\nin, Headset mic, usb\nout, Speaker, alsa\nout, Headset, usb\n");
        // The property is set before create so the started engine reads this file, and it is
        // cleared in tearDown so no later test sees it.
        System.setProperty("pjsip2f9phone.devices", devices.getPath());
        SoftphoneConf conf = new SoftphoneConf.Builder((account, call, info, load) -> { },
                (call, state) -> { }).build();
        softphone = PJSoftphone.create(conf, new PJLogConf(false, LogConf.LogLevel.DEBUG,
                LogConf.LogLevel.ERROR, tmp.newFile("log").getPath(), LogConf.FileFlag.REWRITE),
                new MediaConf.Builder().build());
        softphone.start();
        manager = softphone.getSoundDeviceManager();
    }

    @After
    public void tearDown() throws Exception
    {
        System.clearProperty("pjsip2f9phone.devices");
        if (softphone != null) softphone.stop();
    }

    @Test
    public void devicesComeFromTheListFileAndCanBeActivated() throws Exception
    {
        InputSoundDevice[] in = manager.getInputDevices();
        OutputSoundDevice[] out = manager.getOutputDevices();
        // Devices print as direction, name and driver in brackets, in file order.
        assertEquals("[Input device: Mic [alsa], Input device: Headset mic [usb]]",
                Arrays.toString(in));
        assertEquals("[Output device: Speaker [alsa], Output device: Headset [usb]]",
                Arrays.toString(out));
        assertEquals(in[0], manager.getDefaultInputDevice());
        assertEquals(out[0], manager.getDefaultOutputDevice());
        assertEquals(in[0], manager.getActiveInputDevice());
        assertEquals(out[0], manager.getActiveOutputDevice());

        // Output comes first in activateDevices, and switching the active devices leaves the
        // defaults unchanged.
        manager.activateDevices(out[1], in[1]);
        assertEquals(in[1], manager.getActiveInputDevice());
        assertEquals(out[1], manager.getActiveOutputDevice());
        assertEquals(in[0], manager.getDefaultInputDevice());
    }

    @Test
    public void aChangedListReachesTheHandlersAndGoneDevicesAreOutOfDate() throws Exception
    {
        final AtomicInteger changes = new AtomicInteger();
        final AtomicReference<InputSoundDevice> newIn = new AtomicReference<InputSoundDevice>();
        final AtomicReference<OutputSoundDevice> newOut = new AtomicReference<OutputSoundDevice>();
        manager.setDeviceHandler(() -> changes.incrementAndGet());
        manager.setDefaultDeviceHandler(new DefaultDeviceHandler()
        {
            @Override
            public void onSystemDefaultInputChanged(InputSoundDevice device)
            {
                newIn.set(device);
            }

            @Override
            public void onSystemDefaultOutputChanged(OutputSoundDevice device)
            {
                newOut.set(device);
            }
        });
        InputSoundDevice mic = manager.getDefaultInputDevice();
        OutputSoundDevice speaker = manager.getDefaultOutputDevice();

        // Mic and the Headset output are dropped, so Headset mic becomes the first input while
        // Speaker stays the first output.
        writeDevices("in, Headset mic, usb\nout, Speaker, alsa\n");
        // Waits for both the default-input callback and at least one list-change call, since they
        // may arrive in either order.
        await(() -> newIn.get() != null && changes.get() > 0);
        assertEquals("Headset mic [usb]", newIn.get().getFullName());
        // The output default is still Speaker, so the output callback never fires.
        assertNull(newOut.get());
        assertEquals(1, manager.getOutputDevices().length);
        // The active input follows the new default, which is why its level can be set next without
        // an inactive-device error.
        assertEquals(newIn.get(), manager.getActiveInputDevice());
        newIn.get().setLevel(40);

        try
        {
            // A device object taken before the change is out of date once its entry is gone.
            mic.getLevel();
            fail();
        }
        catch (SndDevOutOfDateException e)
        {
        }
        try
        {
            // The call fails because of the stale mic, even though Speaker is still listed.
            manager.activateDevices(speaker, mic);
            fail();
        }
        catch (SndDevOutOfDateException e)
        {
        }
    }

    @Test
    public void levelsAreHeldForTheActiveDeviceAndMuteSavesTheInputLevel() throws Exception
    {
        InputSoundDevice[] in = manager.getInputDevices();
        try
        {
            // Only the active device takes a level; in[1] is listed but not active.
            in[1].setLevel(50);
            fail();
        }
        catch (SndDevInactiveException e)
        {
        }

        // Manager levels go to the active device, here the default in[0].
        manager.setInputLevel(70);
        assertEquals(70, in[0].getLevel());
        manager.setMuteInput(true);
        // Muting reads as level 0, and unmuting brings the saved 70 back, so mute does not
        // overwrite the stored level.
        assertEquals(0, manager.getInputLevel());
        assertTrue(in[0].isMuted());
        manager.setMuteInput(false);
        assertEquals(70, manager.getInputLevel());
        assertFalse(in[0].isMuted());

        OutputSoundDevice out = manager.getActiveOutputDevice();
        out.setLevel(30);
        assertEquals(30, manager.getOutputLevel());
        out.setMute(true);
        assertTrue(out.isMuted());
    }

    @Test
    public void aVolumeHandlerGetsTheLastOfABurst() throws Exception
    {
        OutputSoundDevice out = manager.getActiveOutputDevice();
        out.setVolumeHandler((level, muted) -> events.add(level + " " + muted));
        out.setLevel(10);
        manager.setOutputLevel(30);
        out.setMute(true);
        await(() -> !events.isEmpty());
        // The three changes give a single callback carrying the last state: level 30 from the
        // manager and the mute set after it.
        assertEquals("[30 true]", events.toString());
    }

    @Test
    public void aWavFilePlaysForItsDurationThenStops() throws Exception
    {
        long start = System.nanoTime();
        // 3200 data bytes at 16000 bytes a second last 0.2 s, so the check below asks for at least
        // 190 ms, a little under that.
        PlayId id = manager.getActiveOutputDevice().playFile(handler(1), wav(3200).getPath(),
                PlayOption.NO_LOOP, FileType.WAV);
        // handler(1) stops at the first end of file, so exactly eof and then stop are recorded.
        await(() -> events.size() == 2);
        assertTrue(System.nanoTime() - start >= 190000000L);
        assertEquals("[eof, stop]", events.toString());
        id.stopPlaying();
    }

    @Test
    public void aLoopPlaysAgainUntilTheHandlerSaysNoAndOnlyWavIsPlayed() throws Exception
    {
        OutputSoundDevice out = manager.getActiveOutputDevice();
        out.playFile(handler(2), wav(3200).getPath(), PlayOption.LOOP, FileType.WAV);
        // With endsWanted 2 the first eof returns true and the file plays again; the second
        // returns false, which ends the play.
        await(() -> events.contains("stop"));
        assertEquals("[eof, eof, stop]", events.toString());

        File text = tmp.newFile("text.wav");
        Files.write(text.toPath(), "not a wav file, just text".getBytes());
        // A file named .wav but holding text, and a path that does not exist, must both be refused
        // by playFile.
        for (String name : new String[] {text.getPath(), text.getPath() + ".missing"})
        {
            try
            {
                out.playFile(handler(1), name, PlayOption.NO_LOOP, FileType.WAV);
                fail();
            }
            catch (SoftphoneException e)
            {
            }
        }
    }

    /**
     * Records "eof" and "stop"; onEndOfFile asks for more until the ends number endsWanted.
     */
    private PlayHandler handler(final int endsWanted)
    {
        return new PlayHandler()
        {
            @Override
            public void onPlayStop(PlayId playId)
            {
                events.add("stop");
            }

            @Override
            public boolean onEndOfFile(PlayId playId)
            {
                events.add("eof");
                // The count runs over the shared list, so it includes eof events from every
                // handler in the same test.
                return Collections.frequency(events, "eof") < endsWanted;
            }
        };
    }

    /**
     * A silent WAV file of 8 kHz, 16-bit mono samples: 16000 bytes a second.
     */
    private File wav(int dataBytes) throws IOException
    {
        // A 44-byte header: the RIFF size is the total minus 8, so 36 plus the data; a 16-byte fmt
        // chunk, PCM format 1, one channel, 8000 Hz, 16000 bytes a second, block align 2 and 16
        // bits per sample. The data stays zero, as allocate leaves it, which is silence.
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        File f = tmp.newFile();
        Files.write(f.toPath(), b.array());
        return f;
    }

    /**
     * Replaces the list file at once, so the engine never reads it half written.
     */
    private void writeDevices(String text) throws IOException
    {
        // The temporary file sits in the same folder as the target, since ATOMIC_MOVE cannot move
        // across file stores.
        Path t = new File(tmp.getRoot(), "devices.new").toPath();
        Files.write(t, text.getBytes());
        Files.move(t, devices.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms and fails the test with "timed out" after five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
