/*
 * File formats taken by playFile; WAV is the only constant.
 */
package com.syratec.softphone;

public enum FileType {
    WAV
}
