/*
 * Checks the argument rules of the configuration builders and log settings, and the mappings of
 * echo options, SIP status codes and invite states. Each test only feeds values to constructors or
 * static methods; no softphone is started.
 */
package com.syratec.softphone.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.syratec.softphone.pj.Log4jLogConf.Log4jConfFileType;
import com.syratec.softphone.pj.LogConf.FileFlag;
import com.syratec.softphone.pj.LogConf.LogLevel;

import org.junit.Test;

public class PJConfTest
{
    private static final Class<IllegalArgumentException> IAE = IllegalArgumentException.class;
    private static final Class<NullPointerException> NPE = NullPointerException.class;

    @Test
    public void mediaConfRefusesOutOfRangeValues()
    {
        MediaConf.Builder b = new MediaConf.Builder();
        // Quality accepts 10 but refuses both 11 and -1, so its range is 0 to 10; the other
        // numeric settings below refuse negatives, while thread count and audio frame ptime also
        // refuse 0.
        assertEquals(10, b.quality(10).build().getQuality());
        assertThrows(IAE, () -> b.quality(11));
        assertThrows(IAE, () -> b.quality(-1));
        assertThrows(IAE, () -> b.ptime(-1));
        assertThrows(IAE, () -> b.ecTailLen(-1));
        assertThrows(IAE, () -> b.sndClockRate(-1));
        assertThrows(IAE, () -> b.sndRecLatency(-1));
        assertThrows(IAE, () -> b.sndPlayLatency(-1));
        assertThrows(IAE, () -> b.jbInit(-1));
        assertThrows(IAE, () -> b.jbMinPre(-1));
        assertThrows(IAE, () -> b.jbMaxPre(-1));
        assertThrows(IAE, () -> b.jbMax(-1));
        assertThrows(IAE, () -> b.threadCnt(0));
        assertThrows(IAE, () -> b.audioFramePtime(0));
    }

    @Test
    public void softphoneConfRefusesMissingHandlersAndEmptyServers()
    {
        // Both handlers are required by the constructor and again by their setters, and each
        // refuses null with a NullPointerException.
        assertThrows(NPE, () -> new SoftphoneConf.Builder(null, (call, state) -> {}));
        assertThrows(NPE, () -> new SoftphoneConf.Builder((acc, call, info, load) -> {}, null));
        SoftphoneConf.Builder b = new SoftphoneConf.Builder((acc, call, info, load) -> {}, (call, state) -> {});
        // An empty nameserver, outbound proxy or STUN server string is refused with an
        // IllegalArgumentException.
        assertThrows(IAE, () -> b.addNameserver(""));
        assertThrows(IAE, () -> b.addOutboundProxy(""));
        assertThrows(IAE, () -> b.addStunServers(""));
        assertThrows(IAE, () -> b.threadCnt(0));
        assertThrows(NPE, () -> b.registrationHandler(null));
        assertThrows(NPE, () -> b.callStateHandler(null));
    }

    @Test
    public void logConfsRefuseMissingValues()
    {
        LogLevel i = LogLevel.INFO;
        FileFlag f = FileFlag.APPEND;
        // A PJLogConf needs a non-empty file name, and neither of its two levels nor its file flag
        // may be null.
        assertThrows(IAE, () -> new PJLogConf(false, i, i, "", f));
        assertThrows(NPE, () -> new PJLogConf(false, null, i, "a.log", f));
        assertThrows(NPE, () -> new PJLogConf(false, i, null, "a.log", f));
        assertThrows(NPE, () -> new PJLogConf(false, i, i, "a.log", null));
        PJLogConf pj = new PJLogConf(false, i, i, "a.log", f);
        Log4jConfFileType p = Log4jConfFileType.PROPERTIES;
        // The arguments follow the order used in the log4j test of PJSoftphoneTest: properties
        // path, file type, date pattern, layout pattern, a flag and the wrapped PJLogConf.
        assertThrows(IAE, () -> new Log4jLogConf("", p, "d", "c", false, pj));
        // A null date pattern is refused as an illegal argument, not with the NullPointerException
        // that a null file type or wrapped conf gets.
        assertThrows(IAE, () -> new Log4jLogConf("l", p, null, "c", false, pj));
        assertThrows(IAE, () -> new Log4jLogConf("l", p, "d", "", false, pj));
        assertThrows(NPE, () -> new Log4jLogConf("l", null, "d", "c", false, pj));
        assertThrows(NPE, () -> new Log4jLogConf("l", p, "d", "c", false, null));
    }

    @Test
    public void codesAndStatesMap()
    {
        // With no options the combined mask is 0; passing ECHO_NO_LOCK twice checks that a
        // repeated option still gives 0x11.
        assertEquals(0, ECOption.combine());
        assertEquals(0x11, ECOption.combine(ECOption.ECHO_SPEEX, ECOption.ECHO_NO_LOCK, ECOption.ECHO_NO_LOCK));
        assertEquals(PJSipStatusCode.PJSIP_SC_BUSY_HERE, PJSipStatusCode.fromInt(486));
        // A code with no matching constant, such as 411, maps to null instead of throwing.
        assertNull(PJSipStatusCode.fromInt(411));
        for (PJInviteState s : PJInviteState.values())
        {
            // Every invite state's name must be the prefix followed by its call state's text, so
            // the two enums have to keep matching names.
            assertEquals("PJ_INV_STATE_" + s.toCallState(), s.name());
        }
    }
}
