package org.fenbetec.jrecorder;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import browser.Browser;
import processor.ProcessorServer;

/** The applet's jobs, driven as a page or a person does, against the processor and microphone stand-ins (see README) */
public class JRecorderTest {
    /** The messages of the dialogs that the applet showed, which are closed as soon as they show */
    static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A spoken clip made once for all tests, so that recordings hold sound rather than silence.
     */
    static File speech;
    File storage, tmp;
    HttpServer server;
    JRecorder applet;

    @BeforeClass
    public static void closeDialogs() throws Exception {
        speech = File.createTempFile("speech", ".wav");
        // waitFor ensures the clip is fully written before any test plays it.
        new ProcessBuilder("espeak-ng", "-w", speech.getPath(), "one two three four five six seven eight nine ten").start().waitFor();
        // Every 100 ms, on the event thread, this loop notes the message of each showing dialog
        // and disposes the dialog, so modal option panes never block a test. Any exception ends
        // the loop.
        Thread closer = new Thread(() -> {
            while (true) {
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing()) {
                                dialogs.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
                                w.dispose();
                            }
                        }
                    });
                    Thread.sleep(100);
                } catch (Exception ex) {
                    return;
                }
            }
        });
        // Daemon, so the endless loop does not keep the JVM alive after the tests.
        closer.setDaemon(true);
        closer.start();
    }

    @Before
    public void openPage() throws Exception {
        tmp = Files.createTempDirectory("jrec-test").toFile();
        // Set before the applet opens, because the tests look for its jrec_ pieces and its lame
        // copy under this folder.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        storage = Files.createTempDirectory("storage").toFile();
        new File(storage, "alpha").mkdir();
        new File(storage, "beta").mkdir();
        // Port 0 lets the system pick a free port, which open() reads back from the server's
        // address.
        server = ProcessorServer.start(0, storage);
        dialogs.clear();
    }

    void open() throws Exception {
        applet = Browser.open(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/applet/"), null);
    }

    @After
    public void closePage() {
        // Unlike the closing event in leavingThePageDropsTheTemporaryFiles, dispose does not run
        // the frame's windowClosing listener.
        if (applet != null) SwingUtilities.getWindowAncestor(applet).dispose();
        server.stop(0);
        // The processor reads lame.exe in this JVM, so a value left set would change the encoder
        // later tests receive.
        System.clearProperty("lame.exe");
    }

    <T extends Component> T find(Class<T> type, int index) {
        // Matches are collected depth-first in container order, so an index of 2 picks the third
        // JButton; an index past the last match throws.
        List<Component> found = new ArrayList<>();
        collect(applet.getContentPane(), type, found);
        return type.cast(found.get(index));
    }

    void collect(Container c, Class<?> type, List<Component> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(child);
            if (child instanceof Container) collect((Container) child, type, found);
        }
    }

    File[] pieces() {
        // Sorted by name, because listFiles guarantees no order.
        File[] files = tmp.listFiles((d, name) -> name.startsWith("jrec_"));
        Arrays.sort(files);
        return files;
    }

    void record(long millis) throws Exception {
        // The device named mic feeds the applet's line; the player is killed after the given time,
        // which cuts the clip if it is longer.
        Process play = new ProcessBuilder("paplay", "-d", "mic", speech.getPath()).start();
        Thread.sleep(millis);
        play.destroy();
    }

    /** A WAVE file whose header tells its whole length, as it is once it is completely written */
    static void assertCompleteWave(File f) throws Exception {
        AudioInputStream ais = AudioSystem.getAudioInputStream(f);
        assertTrue(ais.getFrameLength() > 0);
        // The header is 44 bytes, then frames times frame size: 100 frames of 2 bytes give 244
        // bytes. A header that still declares an unknown length fails this check.
        assertEquals(f.length(), 44 + ais.getFrameLength() * ais.getFormat().getFrameSize());
        ais.close();
    }

    @Test
    public void startFillsPlaylistsDownloadsEncoderAndCallsThePage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        System.setOut(new PrintStream(page, true));
        try {
            open();
        } finally {
            System.setOut(out);
        }
        JComboBox<?> playlists = find(JComboBox.class, 0);
        assertEquals(Arrays.asList("alpha", "beta"), Arrays.asList(playlists.getItemAt(0), playlists.getItemAt(1)));
        assertEquals(2, playlists.getItemCount());
        assertTrue(new File(tmp, "lame").canExecute());
        assertTrue(page.toString().startsWith("jRecorderLoaded[org.fenbetec.jrecorder.JRecorder"));
        assertEquals("enter the file name for your recording...", applet.getFilename());
        assertEquals(Collections.emptyList(), dialogs);
    }

    @Test
    public void recordAndStopKeepTheMicrophoneInAPiece() throws Exception {
        open();
        applet.jsRecord();
        record(3000);
        applet.jsStop();
        File[] pieces = pieces();
        assertEquals(1, pieces.length);
        assertCompleteWave(pieces[0]);
        byte[] audio = AudioSystem.getAudioInputStream(pieces[0]).readAllBytes();
        int loudest = 0;
        // Reads 16-bit little-endian signed samples: bytes 0x10 then 0xFF give (short) 0xFF10,
        // which is -240, a magnitude of 240.
        for (int i = 0; i + 1 < audio.length; i += 2) loudest = Math.max(loudest, Math.abs((short) ((audio[i] & 0xff) | audio[i + 1] << 8)));
        assertTrue("silence recorded", loudest > 1000);
    }

    @Test
    public void pauseEndsAPieceAndContinueRecordsTheNext() throws Exception {
        open();
        // Index 2 is the pause button, whose label the test watches switch between Pause and
        // Continue.
        JButton pause = find(JButton.class, 2);
        assertFalse(pause.isEnabled());
        applet.jsRecord();
        record(3000);
        applet.jsPause();
        assertEquals("Continue", pause.getText());
        // Pausing alone must already leave a complete piece, before any stop.
        assertCompleteWave(pieces()[0]);
        applet.jsContinue();
        assertEquals("Pause", pause.getText());
        record(3000);
        applet.jsPause();
        applet.jsStop();
        assertEquals("Pause", pause.getText());
        assertEquals(2, pieces().length);
        for (File piece : pieces()) assertCompleteWave(piece);
        applet.setFilename("paused");
        applet.jsSave();
        assertTrue(new File(storage, "alpha/paused.mp3").length() > 0);
    }

    @Test
    public void saveNeedsANameThenUploadsMp3AndTheNextRecordStartsAfresh() throws Exception {
        open();
        applet.setFilename("early");
        // This save, made before any recording, and the empty-name save below together leave a
        // single dialog, as checked later.
        applet.jsSave();
        applet.setFilename("");
        applet.jsRecord();
        record(3000);
        applet.jsStop();
        applet.jsSave();
        assertEquals(Arrays.asList("Specify a name for your recording!"), dialogs);
        assertEquals(0, new File(storage, "beta").list().length);

        applet.setFilename("greeting");
        applet.setSelectedPlaylist("beta");
        applet.jsSave();
        assertEquals("Your audio recording was successfully saved to the server!", dialogs.get(1));
        assertEquals(2, dialogs.size());
        File mp3 = new File(storage, "beta/greeting.mp3");
        // file -b names an MP3 stream as MPEG ADTS, layer III, so this checks that a real MP3 was
        // stored.
        Process file = new ProcessBuilder("file", "-b", mp3.getPath()).start();
        assertTrue(new String(file.getInputStream().readAllBytes()).contains("layer III"));

        // A save must clear the old pieces, so a new recording begins with just one.
        applet.jsRecord();
        assertEquals(1, pieces().length);
        applet.jsStop();
    }

    /** Serves the given encoder, records for the given time and saves under the given name: the MP3 conversion fails and the WAVE is uploaded */
    File saveFallingBackToWave(String lameExe, String name, long millis) throws Exception {
        // Set before open(), because the applet fetches the encoder from the processor while it
        // opens.
        System.setProperty("lame.exe", lameExe);
        open();
        applet.setFilename(name);
        applet.jsRecord();
        record(millis);
        applet.jsStop();
        applet.jsSave();
        // The dialog list is used as the failure message, to show what appeared instead.
        assertTrue(dialogs.toString(), dialogs.get(0).contains("Cannot convert your recording into the MP3 format! WAVE format will be used instead!"));
        return new File(storage, "alpha/" + name + ".wav");
    }

    @Test
    public void withoutEncoderALongRecordingIsUploadedWholeAsWaveInChunks() throws Exception {
        // An empty setting names no file, so the processor answers with no encoder, and the long
        // recording must still arrive as one complete WAVE.
        File wav = saveFallingBackToWave("", "long", 27000);
        assertEquals("Your audio recording was successfully saved to the server!", dialogs.get(1));
        assertTrue(wav.length() > 500000);
        assertCompleteWave(wav);
    }

    @Test
    public void aFailingEncoderLeavesTheRecordingInWave() throws Exception {
        // /bin/false runs but always exits with a failure status.
        assertCompleteWave(saveFallingBackToWave("/bin/false", "short", 3000));
    }

    @Test
    public void playlistsAreListedForThePageAndSelectable() throws Exception {
        open();
        // Created after open, so getPlaylists must ask the processor again.
        new File(storage, "gamma").mkdir();
        assertEquals("alpha\nbeta\ngamma\n", applet.getPlaylists());
        applet.setSelectedPlaylist("gamma");
        assertEquals("gamma", find(JComboBox.class, 0).getSelectedItem());
    }

    @Test
    public void fileNameIsSetReadAndSelectedOnFocus() throws Exception {
        open();
        applet.setFilename("my talk");
        assertEquals("my talk", applet.getFilename());
        JTextField field = find(JTextField.class, 0);
        // The event is dispatched on the event thread, and gaining focus must select the whole
        // text.
        SwingUtilities.invokeAndWait(() -> field.dispatchEvent(new FocusEvent(field, FocusEvent.FOCUS_GAINED)));
        assertEquals("my talk", field.getSelectedText());
    }

    @Test
    public void leavingThePageDropsTheTemporaryFiles() throws Exception {
        open();
        applet.jsRecord();
        record(1000);
        applet.jsPause();
        applet.jsContinue();
        record(1000);
        Window frame = SwingUtilities.getWindowAncestor(applet);
        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertEquals(0, pieces().length);
    }
}
