/*
 * Handle to a native transport identified by an int id. Closing, enabling and disabling go to
 * native code while a per-instance lock is held, and equality and hashing depend only on the id.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.Transport;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PJTransport implements Transport
{
    
    private final int id;
    private final Lock lock;
    
    /**
     * No other Java code here can call this constructor; PJTransportManager receives instances
     * from its native create_transport.
     */
    private PJTransport(final int id)
    {
        this.id = id;
        lock = new ReentrantLock();
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public void closeTransport() throws PJSoftphoneException
    {
        lock.lock();
        try
        {
            close_transport();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void setEnabled() throws PJSoftphoneException
    {
        lock.lock();
        try
        {
            set_enabled(true);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void setDisabled() throws PJSoftphoneException
    {
        lock.lock();
        try
        {
            set_enabled(false);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) return true;
        
        // Any Transport implementation with the same getId() counts as equal, not only a
        // PJTransport.
        if (!(obj instanceof Transport)) return false;
        
        final Transport transport = (Transport)obj;
        
        return id == transport.getId();
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        // Fixed seed 17 times 31 plus id; for example, id 5 gives 532. Equal ids give equal
        // hashes, as equals requires.
        return 31 * result + id;
    }

    @Override
    public String toString()
    {
        return "Transport: " + id;
    }
    
    private native void close_transport() throws PJSoftphoneException;
    private native void set_enabled(boolean enabled) throws PJSoftphoneException;
}
