/*
 * Static helpers that ask the native layer for an available port, whether a port is usable, and
 * which local IP interface to use toward a destination. Each helper first requires a PJSoftphone
 * whose state value is at least CREATED and below STOPPING. Otherwise it throws
 * PJSoftphoneIllegalStateException carrying the current state, or null when there is no softphone.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.IPVersion;
import com.syratec.softphone.SocketType;

public final class PJNetUtility {

    /**
     * Private constructor; the class has only static members.
     */
    private PJNetUtility() {
    }

    public static int getAvailablePort(IPVersion version, SocketType type, int[] ports)
            throws PJSoftphoneIllegalStateException, PJSoftphoneException {
        final PJSoftphone softphone = PJSoftphone.get();
        // Fails for a null softphone, a state before CREATED, or STOPPING and later; the check
        // compares value() numbers, so it depends on how PJSoftphoneState numbers its states.
        if (softphone == null || softphone.getState().value()
                < PJSoftphone.PJSoftphoneState.CREATED.value() || softphone.getState()
                .value() >= PJSoftphone.PJSoftphoneState.STOPPING.value()) {
            throw new PJSoftphoneIllegalStateException(softphone == null ? null
                    : softphone.getState());
        }
        // The ports array is passed to native code as given, and the native result is returned
        // unchanged.
        return get_available_port(version, type, ports);
    }
    

    public static boolean checkPort(IPVersion version, SocketType type, int port)
            throws PJSoftphoneIllegalStateException, PJSoftphoneException {
        final PJSoftphone softphone = PJSoftphone.get();
        if (softphone == null || softphone.getState().value()
                < PJSoftphone.PJSoftphoneState.CREATED.value() || softphone.getState()
                .value() >= PJSoftphone.PJSoftphoneState.STOPPING.value()) {
            throw new PJSoftphoneIllegalStateException(softphone == null ? null
                    : softphone.getState());
        }
        return check_port(version, type, port);
    }
    
    /**
     * Selects the native allowResolve flag: ALLOW passes true, DISALLOW passes false, and
     * BEST_EFFORT tries true and then false.
     */
    public static enum AlLowHostResolve {ALLOW, DISALLOW, BEST_EFFORT}

    public static String getIPInterface(IPVersion version, String destination,
            AlLowHostResolve hostResolve)
            throws PJSoftphoneIllegalStateException, PJSoftphoneException {
        final PJSoftphone softphone = PJSoftphone.get();
        if (softphone == null || softphone.getState().value()
                < PJSoftphone.PJSoftphoneState.CREATED.value() || softphone.getState()
                .value() >= PJSoftphone.PJSoftphoneState.STOPPING.value()) {
            throw new PJSoftphoneIllegalStateException(softphone == null ? null
                    : softphone.getState());
        }

        // A null hostResolve makes this switch throw NullPointerException.
        switch (hostResolve) {
            case ALLOW:
                return get_ip_interface(version, destination, true);
            case DISALLOW:
                return get_ip_interface(version, destination, false);
            case BEST_EFFORT:
            // No constant reaches the default branch, but it lets every path of the switch return.
            default:
                try {
                    return get_ip_interface(version, destination, true);
                } catch (PJSoftphoneException ex) {
                    return get_ip_interface(version, destination, false);
                }
        }
    }

    private static native int get_available_port(IPVersion version,
            SocketType type, int[] ports)
            throws PJSoftphoneException;

    private static native boolean check_port(IPVersion version,
            SocketType type, int port)
            throws PJSoftphoneException;

    private static native String get_ip_interface(IPVersion version,
            String destination, boolean allowResolve)
            throws PJSoftphoneException;
}
