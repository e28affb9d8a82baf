/*
 * Fetches the codec list from native code on first use and caches it under a lock until reset
 * clears it; the next getCodecs call then fetches again. The global priority is range-checked like
 * PJCodec's and set through a static native call without the lock.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.Codec;
import com.syratec.softphone.CodecManager;
import com.syratec.utility.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PJCodecManager implements CodecManager {

    /**
     * Null means the list has not been fetched yet or was cleared by reset.
     */
    private PJCodec[] codecs;
    private final Lock lock;

    public PJCodecManager() {
        this.codecs = null;
        this.lock = new ReentrantLock();
    }

    @Override
    public void setGlobalPriority(int priority) throws PJSoftphoneException {
        Preconditions.checkArgument(priority >= PJCodec.MIN_PRIORITY 
                && priority <= PJCodec.MAX_PRIORITY);
        PJCodecManager.set_priority(priority);
    }

    @Override
    public Codec[] getCodecs() throws PJSoftphoneException {
        this.lock.lock();
        try {
            if (this.codecs == null) {
                this.codecs = PJCodecManager.get_codecs();
            }
            // Returns the cached array itself, so all callers share one array until reset.
            return this.codecs;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Package-private; PJNativeSoftphone.destroy calls it after destroying the native softphone,
     * so a later getCodecs fetches a new list.
     */
    void reset() {
        this.lock.lock();
        try {
            this.codecs = null;
        } finally {
            this.lock.unlock();
        }
    }

    private static native void set_priority(int priority)
        throws PJSoftphoneException;

    private static native PJCodec[] get_codecs() throws PJSoftphoneException;
}
