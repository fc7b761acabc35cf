/*
 * Joins audio streams end to end by wrapping them in a SequenceInputStream and declaring their
 * summed frame length, so readers see one stream of the given format.
 */
package org.fenbetec.jrecorder;

import java.io.SequenceInputStream;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** An audio input stream that reads the given audio streams (of one format) one after another */
public class SequenceAudioInputStream extends AudioInputStream {

    public SequenceAudioInputStream(AudioFormat audioFormat, List<AudioInputStream> streams) {
        super(new SequenceInputStream(Collections.enumeration(streams)), audioFormat, frameLength(streams));
    }

    private static long frameLength(List<AudioInputStream> streams) {
        long frames = 0;
        for(AudioInputStream ais : streams) {
            // One stream of unknown length makes the total unknown too; otherwise lengths 2 and
            // NOT_SPECIFIED (-1) would sum to a wrong length of 1.
            if(ais.getFrameLength() == AudioSystem.NOT_SPECIFIED) {
                return AudioSystem.NOT_SPECIFIED;
            }
            frames += ais.getFrameLength();
        }
        return frames;
    }
}
