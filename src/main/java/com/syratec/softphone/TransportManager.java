package com.syratec.softphone;

public interface TransportManager 
{
    /**
     * Opens a transport of the given type using the given configuration and reports failures as
     * SoftphoneException.
     */
    Transport openTransport(TransportType transportType, TransportConf transportConf) throws SoftphoneException;
}
