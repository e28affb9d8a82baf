/*
 * Creates accounts from an AccountConf and fetches the default account. Both operations go through
 * static native methods that return PJAccount handles.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.Account;
import com.syratec.softphone.AccountConf;
import com.syratec.softphone.AccountManager;
import com.syratec.utility.Preconditions;

public final class PJAccountManager implements AccountManager
{
    @Override
    public Account addAccount(AccountConf accountConf) throws PJSoftphoneException
    {
        // A null configuration is rejected before the native call.
        return create_account(Preconditions.checkNotNull(accountConf));
    }

    @Override
    public Account getDefault() throws PJSoftphoneException
    {
        return get_default();
    }

    void reset()
    {

    }

    private static native PJAccount create_account(AccountConf accountConf) throws PJSoftphoneException;
    private static native PJAccount get_default() throws PJSoftphoneException;
}
