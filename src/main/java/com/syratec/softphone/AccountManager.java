/*
 * Creates accounts from an AccountConf and returns the default account.
 */
package com.syratec.softphone;

public interface AccountManager {
    Account addAccount(AccountConf configuration) throws SoftphoneException;
    Account getDefault() throws SoftphoneException;
}
