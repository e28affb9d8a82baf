/*
 * Opens transports by rejecting a null type or conf and handing both to the static native
 * create_transport, which returns the PJTransport. No state is kept, so reset() has nothing to
 * clear.
 */
package com.syratec.softphone.pj;

import static com.syratec.utility.Preconditions.checkNotNull;

import com.syratec.softphone.Transport;
import com.syratec.softphone.TransportConf;
import com.syratec.softphone.TransportManager;
import com.syratec.softphone.TransportType;

public final class PJTransportManager implements TransportManager
{

    @Override
    public Transport openTransport(TransportType type, TransportConf conf) 
            throws PJSoftphoneException
    {
        checkNotNull(type);
        checkNotNull(conf);
        
        return create_transport(type, conf);
    }

    void reset()
    {
        
    }
    
    private static native PJTransport create_transport(TransportType type, 
            TransportConf conf) throws PJSoftphoneException;
}
