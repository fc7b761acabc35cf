/*
 * Joins two in-memory streams of 16-bit mono audio, two bytes a frame, and checks the total length
 * and the bytes read.
 */
package org.fenbetec.jrecorder;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Test;

public class SequenceAudioInputStreamTest {

    @Test
    public void readsThePiecesInOrderWithNothingLostBetweenThem() throws Exception {
        AudioFormat format = new AudioFormat(11025.0f, 16, 1, true, false);
        // Five bytes but a length of 2 frames: reading stops after 4 bytes, so 5 is skipped and 6
        // follows 4.
        AudioInputStream first = new AudioInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }), format, 2);
        AudioInputStream second = new AudioInputStream(new ByteArrayInputStream(new byte[] { 6, 7, 8, 9 }), format, 2);
        AudioInputStream joined = new SequenceAudioInputStream(format, Arrays.asList(first, second));
        assertEquals(4, joined.getFrameLength());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 6, 7, 8, 9 }, joined.readAllBytes());
    }
}
