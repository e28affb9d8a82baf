/*
 * Java-side handle for one native call, known by an integer id. Every operation except getCallInfo
 * takes a per-instance reentrant lock and then forwards to a private native method, so operations
 * on the same handle run one at a time. Equality, hashing and toString use only the id, so two
 * handles with the same id are equal even when they are different objects.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.Call;
import com.syratec.softphone.CallInfo;
import com.syratec.softphone.DTMFChar;
import com.syratec.utility.Preconditions;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PJCall implements Call {

    /**
     * Cap on the DTMF digits sent by one dialDtmf call; longer arrays are cut to their first 31
     * entries.
     */
    public static int DTMF_MAX_DIGITS = 31;

    /**
     * The only value used by equals, hashCode and toString.
     */
    private final int id;
    /**
     * Reentrant per-call lock, so a thread that already holds it can enter another locked method
     * of the same handle.
     */
    private final Lock lock;

    private PJCall(int id) {
        this.id = id;
        this.lock = new ReentrantLock();
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public boolean isActive() throws PJSoftphoneException {
        this.lock.lock();
        try {
            return this.is_active();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public boolean hasMedia() throws PJSoftphoneException {
        this.lock.lock();
        try {
            return this.has_media();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void answer(int code, String reason) throws PJSoftphoneException {
        this.lock.lock();
        try {
            this.answer_call(code, reason);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void hangup(int code, String reason) throws PJSoftphoneException {
        this.lock.lock();
        try {
            this.hangup_call(code, reason);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void dialDtmf(DTMFChar[] digits) throws PJSoftphoneException {
        // Null is rejected before the lock is taken, so a bad argument never holds up other
        // threads.
        Preconditions.checkNotNull(digits);
        this.lock.lock();
        try {
            // Example: 40 digits become the first 31; an array of 31 or fewer digits passes
            // unchanged.
            if (digits.length > DTMF_MAX_DIGITS) {
                digits = Arrays.copyOf(digits, DTMF_MAX_DIGITS);
            }
            // The digits are joined into one string by DTMFChar.asString, and the native rfc2833
            // flag is always passed as true here.
            this.dial_dtmf(DTMFChar.asString(digits), true);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void connectCallMedia() throws PJSoftphoneException {
        this.lock.lock();
        try {
            this.connect_call_media();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void disconnectCallMedia() throws PJSoftphoneException {
        this.lock.lock();
        try {
            this.disconnect_call_media();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public CallInfo getCallInfo() throws PJSoftphoneException {
        return this.get_call_info();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Call)) {
            return false;
        }
        Call call = (Call) obj;

        // Only the ids are compared, so any Call implementation that reports the same id counts as
        // equal.
        return this.id == call.getId();
    }

    @Override
    public int hashCode() {
        // The hash comes from the id alone, which matches equals; for example, id 5 gives 31 * 17
        // + 5 = 532.
        int result = 17;
        result = 31 * result + this.id;
        return result;
    }

    @Override
    public String toString() {
        return "Call: " + this.id;
    }

    /**
     * Native operations.
     */
    private native boolean is_active() throws PJSoftphoneException;

    private native boolean has_media() throws PJSoftphoneException;

    private native void answer_call(int code, String reason) throws PJSoftphoneException;

    private native void hangup_call(int code, String reason) throws PJSoftphoneException;

    private native void dial_dtmf(String digits, boolean rfc2833) throws PJSoftphoneException;

    private native void connect_call_media() throws PJSoftphoneException;

    private native void disconnect_call_media() throws PJSoftphoneException;

    private native PJCallInfo get_call_info() throws PJSoftphoneException;
}
