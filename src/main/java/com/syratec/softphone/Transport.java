/*
 * Opened transport handle: integer id, enable, disable and close operations.
 */
package com.syratec.softphone;

public interface Transport 
{
    int getId();
    void closeTransport() throws SoftphoneException;
    void setEnabled() throws SoftphoneException;
    void setDisabled() throws SoftphoneException;
    boolean equals(Object obj);
}
