/*
 * Callbacks for the start of registration and unregistration, and for the resulting state with
 * status, reason and expiration.
 */
package com.syratec.softphone;

public interface RegistrationHandler {
    void onRegistrationStarted(Account account);
    void onUnregistrationStarted(Account account);
    void onRegistrationState(Account account, SipStatusCode sipStatusCode, String reason, int expiration);
}
