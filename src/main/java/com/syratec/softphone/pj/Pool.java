/*
 * Allocates and returns a byte array of the requested size.
 */
package com.syratec.softphone.pj;

public interface Pool
{
    byte[] allocate(int size);
}
