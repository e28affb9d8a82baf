/*
 * Represents one codec by its full name and lets its priority be set through a native call under a
 * per-instance lock. The short name is the text of the full name before the first slash. Equality
 * and hashing use only the full name, so any Codec with the same getName() is equal.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.Codec;
import com.syratec.utility.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PJCodec implements Codec {

    public static final int MIN_PRIORITY = 0;
    public static final int MAX_PRIORITY = 255;
    private final String longName;
    private final String specName;
    private final Lock lock;
    
    /**
     * String.split treats this as a regex, and a slash has no special meaning there, so the name
     * is split on literal slashes.
     */
    private static final String DELIMITER = "/";

    private PJCodec(String longName) {
        Preconditions.checkNotNull(longName);
        Preconditions.checkArgument(!longName.isEmpty());
        // Example: "PCMU/8000" gives the short name "PCMU"; a name with no slash keeps its whole
        // text as the short name.
        final String[] nameParts = longName.split(DELIMITER);
        this.longName = longName;
        this.specName = nameParts[0];
        this.lock = new ReentrantLock();
    }

    @Override
    public String getName() {
        return this.longName;
    }

    @Override
    public String getShortName() {
        return this.specName;
    }

    @Override
    public void setPriority(int priority) throws PJSoftphoneException {
        // The range is checked before locking: 0 to 255 inclusive, so -1 or 256 fail at once.
        Preconditions.checkArgument(priority >= MIN_PRIORITY && priority
                <= MAX_PRIORITY);
        this.lock.lock();
        try {
            this.set_priority(priority);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Codec)) {
            return false;
        }
        final Codec codec = (Codec) obj;

        return this.longName.equals(codec.getName());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.longName.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "Codec: " + this.longName;
    }

    private native void set_priority(int priority);
}
