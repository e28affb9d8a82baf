/*
 * Checks that codec priorities set through the manager reorder the engine's codec list, that a
 * global priority brings the default order back, and that a restart drops any priority change. A
 * softphone is started in a temporary folder before each test and stopped after it.
 */
package com.syratec.softphone.pj;

import static org.junit.Assert.assertEquals;

import com.syratec.softphone.Codec;
import com.syratec.softphone.CodecManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PJCodecManagerTest {

    private static final String DEFAULT = "[Codec: PCMU/8000/1, Codec: PCMA/8000/1, Codec: G722/16000/1]";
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

    /**
     * The manager caches its list, so a fresh manager shows the engine's new order.
     */
    @Test
    public void prioritiesOrderTheListUntilRestart() throws Exception {
        final CodecManager manager = this.softphone.getCodecManager();
        final Codec[] codecs = manager.getCodecs();
        assertEquals(DEFAULT, Arrays.toString(codecs));

        // Raising G722, third in the default list, to the top priority makes a newly built manager
        // list it first.
        codecs[2].setPriority(PJCodec.MAX_PRIORITY);
        assertEquals("G722/16000/1", new PJCodecManager().getCodecs()[0].getName());
        manager.setGlobalPriority(7);
        assertEquals(DEFAULT, Arrays.toString(new PJCodecManager().getCodecs()));

        // This change is made just before the restart, so the default order expected afterwards
        // shows that priorities do not survive a restart.
        codecs[1].setPriority(200);
        this.softphone.restart();
        assertEquals(DEFAULT, Arrays.toString(this.softphone.getCodecManager().getCodecs()));
    }
}
