/*
 * Declares the operations on one account: its id, deletion, default selection, reconfiguration
 * from an AccountConf, transport choice and registration control.
 */
package com.syratec.softphone;

public interface Account {
    int getId();
    void deleteAccount() throws SoftphoneException;
    void setDefault() throws SoftphoneException;
    void modify(AccountConf accountConfiguration) throws SoftphoneException;
    void setTransport(Transport transport) throws SoftphoneException;
    void register() throws SoftphoneException;
    void unregister() throws SoftphoneException;
    boolean equals(Object obj);
}
