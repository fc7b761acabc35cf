/*
 * Captures audio from a TargetDataLine on a thread of its own and writes it with
 * AudioSystem.write, in the given file type, into either a file or a byte buffer. Calls go in a
 * fixed order: start() starts the line and then the thread. Later, stopRecording() stops and
 * closes the line, which ends the stream run() is writing, and then waits for run() to return.
 */
package org.fenbetec.jrecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/** Writes what a recording line captures, in the given file type, to a file or a memory buffer until it is stopped */
public class AudioRecorder extends Thread {
    private final TargetDataLine line;
    private final AudioFileFormat.Type targetType;
    private final File file;
    private final ByteArrayOutputStream bos;

    public AudioRecorder(TargetDataLine line, AudioFileFormat.Type targetType, File file) {
        this(line, targetType, file, null);
    }

    public AudioRecorder(TargetDataLine line, AudioFileFormat.Type targetType, ByteArrayOutputStream bos) {
        this(line, targetType, null, bos);
    }

    private AudioRecorder(TargetDataLine line, AudioFileFormat.Type targetType, File file, ByteArrayOutputStream bos) {
        this.line = line;
        this.targetType = targetType;
        this.file = file;
        this.bos = bos;
    }

    /** Starts the line and the thread that writes what it captures */
    public void start() {
        line.start();
        super.start();
    }

    public void run() {
        AudioInputStream ais = new AudioInputStream(line);
        try {
            // The file constructor leaves the buffer null and the buffer constructor leaves the
            // file null, so exactly one branch has a target.
            if(file != null) {
                AudioSystem.write(ais, targetType, file);
            } else {
                AudioSystem.write(ais, targetType, bos);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Stops and closes the line; returns once the recording is completely written */
    public void stopRecording() {
        line.stop();
        line.close();
        try {
            join();
        } catch (InterruptedException ex) {
            // When interrupted, the method restores the flag and returns at once, without knowing
            // whether the write has finished.
            Thread.currentThread().interrupt();
        }
    }
}
