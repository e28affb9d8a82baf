/*
 * Bundles the handlers and network settings, built through the nested Builder. The builder
 * requires incoming-call and media-state handlers and creates its own PJVolumeHandlerDispatcher.
 * It gathers name servers, outbound proxies and STUN servers in insertion-ordered sets that drop
 * duplicates, and starts every other setting from a default. build() copies those sets into
 * arrays, so later builder calls do not change a conf already built. The getters then hand out
 * those arrays themselves.
 */
package com.syratec.softphone.pj;

import static com.syratec.utility.Preconditions.checkArgument;
import static com.syratec.utility.Preconditions.checkNotNull;

import com.syratec.softphone.AccountConf.SrtpSecureSignaling;
import com.syratec.softphone.AccountConf.UseSrtp;
import com.syratec.softphone.CallMediaStateHandler;
import com.syratec.softphone.CallStateHandler;
import com.syratec.softphone.IncomingCallHandler;
import com.syratec.softphone.RegistrationHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * All fields that should be used by PJLib during initialization.
 */
public final class SoftphoneConf
{
    /**
     * These limits only set the builder's initial set sizes; no add method checks them, so more
     * entries than this are kept.
     */
    public static final int MAX_NAMESERVERS = 4;
    public static final int MAX_OUTBOUND_PROXY = 4;
    public static final int MAX_STUN_SERVERS = 8;
    
    private final IncomingCallHandler incomingCallHandler;
    private final CallMediaStateHandler callMediaStateHandler;
    private final RegistrationHandler registrationHandler;
    private final CallStateHandler callStateHandler;
    private final VolumeHandlerDispatcher volumeChangeDispatcher;
    /**
     * Entries are in the order first added, with duplicates removed; the array is empty, never
     * null, when none were added.
     */
    private final String[] nameservers;
    // Other proxies, optional
    private final String[] outboundProxy;
    private final String[] stunServers;
    private final boolean stunIgnoreFailure;
    private final NatType natTypeInSDP;
    private final Req100Rel req100Rel;
    private final UseSrtp useSRTP;
    private final SrtpSecureSignaling srtpSecureSignaling;

    /**
     * Always at least 1, because the builder starts at 1 and threadCnt(int) rejects zero and
     * negatives.
     */
    private final int threadCnt;
    
    /**
     * Codes are fixed in the constructor rather than taken from ordinal(), so reordering the
     * constants leaves getValue unchanged.
     */
    public enum NatType
    {
        NO_INFO(0),
        NAT_NUMBER(1),
        NAT_NUMBER_AND_NAME(2);
        
        private final int value;
        
        NatType(final int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return value;
        }
    }
    
    /**
     * Carries fixed int codes the same way as NatType.
     */
    public enum Req100Rel
    {
        REL100_NOT_USED(0),
        REL100_MANDATORY(1),
        REL100_OPTIONAL(2);
        
        private final int value;
        
        Req100Rel(final int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return value;
        }
    }    
        
    /**
     * toArray with an empty array allocates a new array of the set's size. Example: adding "a",
     * "b", "a" as name servers yields {"a", "b"}.
     */
    private SoftphoneConf(final Builder builder)
    {
        incomingCallHandler = builder.incomingCallHandler;
        callMediaStateHandler = builder.callMediaStateHandler;
        registrationHandler = builder.registrationHandler;
        callStateHandler = builder.callStateHandler;
        // This is the same dispatcher object the builder created; the conf does not copy it.
        volumeChangeDispatcher = builder.volumeChangeDispatcher;
        nameservers = builder.nameservers.toArray(new String[]{});
        outboundProxy = builder.outboundProxy.toArray(new String[]{});
        stunServers = builder.stunServers.toArray(new String[]{});
        stunIgnoreFailure = builder.stunIgnoreFailure;
        natTypeInSDP = builder.natTypeInSDP;
        req100Rel = builder.req100Rel;
        useSRTP = builder.useSRTP;
        srtpSecureSignaling = builder.srtpSecureSignaling;
        
        threadCnt = builder.threadCnt;
    }

    public IncomingCallHandler getIncomingCallHandler()
    {
        return incomingCallHandler;
    }

    public CallMediaStateHandler getCallMediaStateHandler()
    {
        return callMediaStateHandler;
    }

    public RegistrationHandler getRegistrationHandler()
    {
        return registrationHandler;
    }

    public CallStateHandler getCallStateHandler()
    {
        return callStateHandler;
    }

    public VolumeHandlerDispatcher getVolumeChangeDispatcher()
    {
        return volumeChangeDispatcher;
    }

    /**
     * Returns the stored array itself, so changes to its elements show in this conf.
     */
    public String[] getNameservers()
    {
        return nameservers;
    }

    public String[] getOutboundProxy()
    {
        return outboundProxy;
    }

    public String[] getStunServers()
    {
        return stunServers;
    }

    public boolean isStunIgnoreFailure()
    {
        return stunIgnoreFailure;
    }

    public NatType getNatTypeInSDP()
    {
        return natTypeInSDP;
    }

    public Req100Rel getReq100Rel()
    {
        return req100Rel;
    }

    public UseSrtp getUseSRTP()
    {
        return useSRTP;
    }

    public SrtpSecureSignaling getSrtpSecureSignaling()
    {
        return srtpSecureSignaling;
    }

    public int getThreadCnt()
    {
        return threadCnt;
    }

    /**
     * Each build() call makes a new SoftphoneConf with fresh arrays, but all of them share this
     * builder's handlers and its single dispatcher.
     */
    public static final class Builder 
    {
        private final IncomingCallHandler incomingCallHandler;
        private final CallMediaStateHandler callMediaStateHandler;
        private final VolumeHandlerDispatcher volumeChangeDispatcher;
        // Other handlers, optional
        private RegistrationHandler registrationHandler = null;
        private CallStateHandler callStateHandler = null;
        private Set<String> nameservers = new LinkedHashSet<String>(MAX_NAMESERVERS);
        // Other proxies, optional
        private Set<String> outboundProxy = new LinkedHashSet<String>(MAX_OUTBOUND_PROXY);
        private Set<String> stunServers = new LinkedHashSet<String>(MAX_STUN_SERVERS);
        private boolean stunIgnoreFailure = true;
        private NatType natTypeInSDP = NatType.NAT_NUMBER;
        private Req100Rel req100Rel = Req100Rel.REL100_NOT_USED;
        private UseSrtp useSRTP = UseSrtp.OPTIONAL;
        private SrtpSecureSignaling srtpSecureSignaling = 
                SrtpSecureSignaling.REQUIRES;
        
        private int threadCnt = 1;
        
        public Builder(final IncomingCallHandler incomingCallHandler, 
                final CallMediaStateHandler callMediaStateHandler)
        {
            this.incomingCallHandler = checkNotNull(incomingCallHandler);
            this.callMediaStateHandler = checkNotNull(callMediaStateHandler);
            // Created here and not settable, so every conf from this builder uses a
            // PJVolumeHandlerDispatcher.
            this.volumeChangeDispatcher = new PJVolumeHandlerDispatcher();
        }
        
        /**
         * Add nameserver to internal list. Duplicates will be ignored
         * 
         * @param nameserver (must not be null or empty;
         */
        public Builder addNameserver(final String nameserver)
        {
            checkNotNull(nameserver);
            checkArgument(!nameserver.isEmpty());
            // Set.add leaves the set unchanged for an equal string. Matching is exact and
            // case-sensitive, so a difference in case or surrounding spaces makes a separate
            // entry.
            nameservers.add(nameserver);
            return this;
        }
        
        /**
         * Add proxy to internal list. Duplicates will be ignored.
         * 
         * @param proxy (must not be null or empty)
         */
        public Builder addOutboundProxy(final String proxy)
        {
            checkNotNull(proxy);
            checkArgument(!proxy.isEmpty());
            outboundProxy.add(proxy);
            return this;
        }
        
        /**
         * Add STUN server to internal list. Duplicates will be ignored.
         * 
         * @param stunServer (must not be null or empty)
         */
        public Builder addStunServers(final String stunServer)
        {
            // Adds one server per call, with the same validation and duplicate rule as
            // addNameserver.
            checkNotNull(stunServer);
            checkArgument(!stunServer.isEmpty());
            stunServers.add(stunServer);
            return this;
        }
        
        public Builder stunIgnoreFailure(final boolean stunIgnoreFailure)
        {
            this.stunIgnoreFailure = stunIgnoreFailure;
            return this;
        }
        
        public Builder natTypeInSDP(final NatType natTypeInSDP)
        {
            // Null is rejected, so the conf always holds some NatType; the same holds for the
            // other enum setters below.
            this.natTypeInSDP = checkNotNull(natTypeInSDP);
            return this;
        }
        
        public Builder req100Rel(final Req100Rel req100Rel)
        {
            this.req100Rel = checkNotNull(req100Rel);
            return this;
        }
        
        public Builder useSRTP(final UseSrtp useSRTP)
        {
            this.useSRTP = checkNotNull(useSRTP);
            return this;
        }

        public Builder srtpSecureSignaling(final SrtpSecureSignaling srtpSecureSignaling)
        {
            this.srtpSecureSignaling = checkNotNull(srtpSecureSignaling);
            return this;
        }
        
        public Builder threadCnt(final int threadCnt)
        {
            // The check runs before the assignment, so a rejected count leaves the previous value
            // in place.
            checkArgument(threadCnt > 0);
            this.threadCnt = threadCnt;
            return this;
        }
        
        public Builder registrationHandler(final RegistrationHandler registrationHandler)
        {
            this.registrationHandler = checkNotNull(registrationHandler);
            return this;
        }
        
        public Builder callStateHandler(final CallStateHandler callStateHandler)
        {
            this.callStateHandler = checkNotNull(callStateHandler);
            return this;
        }
        
        public SoftphoneConf build()
        {
            return new SoftphoneConf(this);
        }
    }
}
