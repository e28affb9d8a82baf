/*
 * Output device that plays a file and returns a PlayId that can stop playback.
 */
package com.syratec.softphone;

public interface OutputSoundDevice extends SoundDevice{
    PlayId playFile(PlayHandler playHandler, String fileLocation, PlayOption playOption, FileType fileType) throws SoftphoneException, SndDevInactiveException, SndDevOutOfDateException;
}
