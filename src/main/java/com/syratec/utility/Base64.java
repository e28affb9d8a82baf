package com.syratec.utility;

/**
 * Base64 text for PEM blocks; the encoding itself is java.util.Base64's.
 */
public final class Base64
{
    private Base64() {}

    /**
     * With lineSep the text is broken into lines of 76 characters.
     */
    public static char[] encodeToChar(byte[] data, boolean lineSep)
    {
        java.util.Base64.Encoder encoder = lineSep ? java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }) : java.util.Base64.getEncoder();
        return encoder.encodeToString(data).toCharArray();
    }
}
