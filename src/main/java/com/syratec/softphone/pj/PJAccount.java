/*
 * Java handle for an account identified by an integer id; its delete, set-default, modify,
 * set-transport, register and unregister operations are native methods. Each of these operations
 * holds this object's ReentrantLock around its native call, so they run one at a time on a given
 * PJAccount. getId, equals and hashCode read only the final id, without locking. Two PJAccount
 * objects with the same id are equal but have separate locks.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.Account;
import com.syratec.softphone.AccountConf;
import com.syratec.softphone.Transport;
import com.syratec.utility.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PJAccount implements Account
{
    private final int id;
    private final Lock lock;

    /**
     * Private, so other Java classes cannot create instances; PJAccountManager obtains them from
     * its native methods.
     */
    private PJAccount(int id)
    {
        this.id = id;
        this.lock = new ReentrantLock();
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public void deleteAccount() throws PJSoftphoneException
    {
        // unlock in finally releases the lock even when the native call throws
        // PJSoftphoneException.
        lock.lock();
        try
        {
            delete_account();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void setDefault() throws PJSoftphoneException
    {
        lock.lock();
        try
        {
            set_default();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void modify(AccountConf conf) throws PJSoftphoneException
    {
        // Null is rejected before the lock is taken, so a null argument never reaches native code.
        Preconditions.checkNotNull(conf);
        lock.lock();
        try
        {
            modify_account(conf);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void setTransport(Transport transport) throws PJSoftphoneException
    {
        Preconditions.checkNotNull(transport);
        lock.lock();
        try
        {
            set_transport(transport);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void register() throws PJSoftphoneException
    {
        lock.lock();
        try
        {
            register_account();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void unregister() throws PJSoftphoneException
    {
        lock.lock();
        try
        {
            unregister_account();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // Any Account implementation with the same id counts as equal, not only a PJAccount.
        if (!(obj instanceof Account))
        {
            return false;
        }
        final Account acc = (Account)obj;
        return id == acc.getId();
    }

    @Override
    public int hashCode()
    {
        // Depends only on id, matching equals; for id 3 the result is 31 * 17 + 3 = 530.
        int result = 17;
        result = 31 * result + id;
        return result;
    }

    @Override
    public String toString()
    {
        return "Account: " + id;
    }

    private native void delete_account() throws PJSoftphoneException;
    private native void set_default() throws PJSoftphoneException;
    private native void modify_account(AccountConf conf) throws PJSoftphoneException;
    private native void set_transport(Transport transport) throws PJSoftphoneException;
    private native void register_account() throws PJSoftphoneException;
    private native void unregister_account() throws PJSoftphoneException;
}
