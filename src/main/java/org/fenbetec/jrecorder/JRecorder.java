/*
 * Records microphone audio through Java Sound as one or more WAVE pieces in temporary files, joins
 * them and tries to convert the result to MP3 with a LAME executable fetched from the server at
 * startup. The result is then uploaded in 500000-byte chunks to a server script, which also
 * supplies the list of playlists. init builds the Swing UI, reads the code base and the optional
 * processor parameter that buildUrlToServer depends on, loads the playlists, downloads the encoder
 * and then calls the page's jRecorderLoaded function. The Record/Stop and Pause/Continue buttons,
 * or the js methods that mirror them, start and stop AudioRecorder instances, and each stop adds
 * the current temp file to recordingPieces. Save sends either the joined pieces or, when no disk
 * recording exists, the in-memory buffer. The button labels hold the recording state, and every
 * temp file is registered in tempFilesToCleanup so that stop and a new Record can delete them.
 */
package org.fenbetec.jrecorder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import net.iharder.Base64;
import netscape.javascript.JSObject;

/**
 * The browser drives the applet through init and stop, and page scripts drive it through the
 * public js and getter/setter methods; all other work happens in the private helpers and the
 * button handlers at the end.
 */
public class JRecorder extends javax.swing.JApplet {
    
    //default message in the filename text box
    private final String filenameMessage = "enter the file name for your recording...";
    private String tempFileName = "";
    /**
     * Parts of the code base URL, filled in by init; buildUrlToServer builds its URL from
     * protocol, host and port when no processor parameter was given.
     */
    private String protocol = "";
    private String host = "";
    /**
     * URL.getPort reports -1 when the code base names no port, and buildUrlToServer then leaves
     * the port out of the URL.
     */
    private int port = 80;
    private String urlPath = "";
    private String urlStr = "";
    /**
     * Value of the applet's processor parameter, or null when the page sets none; a non-null value
     * is used verbatim as the server URL.
     */
    private String phpProcessor = "";
    
    /**
     * The recorder started most recently by record or recordToDisk; the Stop and Pause handlers
     * stop it, and each new start replaces it.
     */
    private AudioRecorder recorder = null;
    /**
     * The file the current or last piece is recorded into; null makes the next recordToDisk call
     * create a fresh file. Pause sets it to null, Stop leaves it set, and btnSaveActionPerformed
     * reads a non-null value as proof that a disk recording exists.
     */
    private File tempfile = null;
    /**
     * Finished piece files in the order they were recorded; combineRecordedPieces concatenates
     * them in this order, so reordering the list reorders the audio.
     */
    private ArrayList recordingPieces = null;
    /**
     * Every temp file created (pieces, joined files, MP3 outputs), so stop and a new Record can
     * delete all of them in one pass.
     */
    private ArrayList tempFilesToCleanup = null;
    /**
     * In-memory target for record(); sendFromMemory uploads its whole content, and both stop and a
     * new Record reset it.
     */
    private ByteArrayOutputStream bos;
    /**
     * Set by record (AU) and recordToDisk (WAVE). It is read when choosing the upload's extension
     * and when combineRecordedPieces writes the joined file.
     */
    private AudioFileFormat.Type targetType = AudioFileFormat.Type.WAVE;
    /**
     * File name of the encoder executable for this operating system, chosen in
     * downloadLameEncoder; sendFromDisk runs the file with this name in the temp directory, so the
     * two must agree.
     */
    private String lameBin = null;
    
    //jscript callback object
    private JSObject window;

    /** Initializes the applet - creates the UI and sets the action listeners for the UI controls */
    public void init() {
        try {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // initComponents must run first because the filename, button and playlist
                    // fields it creates are used by every step below.
                    JRecorder.this.initComponents();
                    JRecorder.this.filename.setText(filenameMessage);

                    //keep info about the source of the applet
                    protocol = getCodeBase().getProtocol();
                    // These fields are set before loadPlaylists and downloadLameEncoder run
                    // further down, because buildUrlToServer assembles the request URL from them.
                    host = getCodeBase().getHost();
                    port = getCodeBase().getPort();
                    urlPath = getCodeBase().getPath();
                    urlStr = getCodeBase().toExternalForm();
                    
                    //save the php processor (if any)
                    phpProcessor = getParameter("processor");
            
                    //initializes the byte array output stream to be used for buffering the recording
                    bos = new ByteArrayOutputStream();
            
                    //initializes the list (array) where the recordings are kept (piece by piece)
                    recordingPieces = new ArrayList();
        
                    //initializes the list (array) of temp files to cleanup... just in case
                    tempFilesToCleanup = new ArrayList();
            
                    //disable the pause/resume button
                    btnPausePlay.setEnabled(false);
            
                    //load playlists
                    loadPlaylists();

                    //get LAME encoder - if available
                    downloadLameEncoder();
                }
            });

            //add reference to this applet to the window object
            Object[] args = { this };
            // The page is notified only after invokeAndWait has returned, so a script reacting to
            // jRecorderLoaded can already call jsRecord or getPlaylists on the applet passed as
            // the single argument.
            window = JSObject.getWindow(this);
            window.call("jRecorderLoaded", args);
        } catch (Exception ex) {
            // Any failure during setup ends here, including an exception wrapped by invokeAndWait
            // or a missing JavaScript bridge; the message is shown and the applet stays loaded.
            javax.swing.JOptionPane.showMessageDialog(
                this,
                "An unexpected error has occurred while initializing the applet!\n\r\n\r" + ex.getMessage(),
                "Error",
                javax.swing.JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }
    
    /** Invoked when the applet should stop executing. This usually occurrs when the user navigates away from the page */
    public void stop() {
        //get rid of what was recorded in memory
        if(bos != null) {
            // Dropping buffered audio when the browser stops the applet keeps an unsent memory
            // recording from surviving to the next start.
            if(bos.size() > 0) {
                bos.reset();
            }
        }
        
        //cleanup temp file(s)
        try {
            //get rid of what was recorded in the current "active" temporary file
            //    under normal circumstaces this file should have been closed and made available by now!!!
            //    however, someone could still be playing around pressing "Pause/Record" and we don't know it yet
            if(tempfile != null && tempfile.exists()) {
                // The active file is deleted first; it is also listed in tempFilesToCleanup, where
                // the exists check below then skips it.
                tempfile.delete();
            }
            tempfile = null;
            
            //get rid of any other temporary files that were created in the mean time (if any)
            for(int i = 0; i < tempFilesToCleanup.size(); i++) {
                // Pieces, joined files and MP3 outputs are deleted alike, and files that are
                // already gone are skipped.
                File f = (File)tempFilesToCleanup.get(i);
                if(f.exists()) {
                    f.delete();
                }
            }
            
            //finally, empty the array of temporary files!
            tempFilesToCleanup.clear();
        } catch(SecurityException ex) {
            // A SecurityException from delete leaves the loop before clear runs, so the list
            // printed in the message still holds every registered file.
            javax.swing.JOptionPane.showMessageDialog(
                this,
                "A previous recording that existed is occupying space that cannot be reclaimed due to lack of priviliges!\n\n" + 
                "It is safely to delete the following file manually: " + tempFilesToCleanup + "\n\n" +
                "Recording will continue as usual to a different temporary file as soon as you dismiss this dialog box!",
                "Error",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }

        //tell the garbage collector to reclaim memory as soon as possible
        Runtime.getRuntime().gc();
    }
    
    /** Invoked when the applet should be discarted. This usually occurrs when the page is being unloaded by the browser */
    public void destroy() {
        //call the super's destroy impl
        super.destroy();
    }

    /** Allows the applet to be controlled from JavaScript */
    public void jsRecord() {
        // Calls from page scripts arrive without the applet's privileges, so doPrivileged runs the
        // handler with the applet's own permissions, which recordToDisk needs for temp files. The
        // label check makes a repeated call harmless while a recording is already running.
        AccessController.doPrivileged( new PrivilegedAction() {
            public Object run() {
                if(btnRecStop.getText().equals("Record")) {
                    btnRecStopActionPerformed(null);
                }
                return "";
            }
        });
    }

    /** Allows the applet to be controlled from JavaScript */
    public void jsStop() {
        // Acts only while the button reads Stop, that is, while a recording is running, so calling
        // it when idle does nothing.
        AccessController.doPrivileged( new PrivilegedAction() {
            public Object run() {
                if(btnRecStop.getText().equals("Stop")) {
                    btnRecStopActionPerformed(null);
                }
                return "";
            }
        });
    }

    /** Allows the applet to be controlled from JavaScript */
    public void jsPause() {
        // Pausing needs both an enabled button and the Pause label, and the button is enabled only
        // between Record and Stop.
        AccessController.doPrivileged( new PrivilegedAction() {
            public Object run() {
                if(btnPausePlay.isEnabled() && btnPausePlay.getText().equals("Pause")) {
                    btnPausePlayActionPerformed(null);
                }
                return "";
            }
        });
    }

    /** Allows the applet to be controlled from JavaScript */
    public void jsContinue() {
        // The counterpart of jsPause: it resumes only a paused recording, which starts a new piece
        // file through recordToDisk.
        AccessController.doPrivileged( new PrivilegedAction() {
            public Object run() {
                if(btnPausePlay.isEnabled() && btnPausePlay.getText().equals("Continue")) {
                    btnPausePlayActionPerformed(null);
                }
                return "";
            }
        });
    }

    /** Allows the applet to be controlled from JavaScript */
    public void jsSave() {
        // Unlike the other js methods this one has no guard; btnSaveActionPerformed itself decides
        // between the disk and memory uploads.
        AccessController.doPrivileged( new PrivilegedAction() {
            public Object run() {
                btnSaveActionPerformed(null);
                return "";
            }
        });
    }
    
    /** Gets all the available playlists and returns them separated by a \n */
    public String getPlaylists() {
        // Asks the server again instead of reading the dropdown, so the dropdown is refreshed as a
        // side effect. Each name is followed by a newline: playlists a and b give "a\nb\n", and no
        // playlists give an empty string.
        Object result = AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String[] playlists = JRecorder.this.loadPlaylists();
                String retVal = "";
                if(playlists != null) {
                    for(int i = 0; i < playlists.length; i++) {
                        retVal += playlists[i] + "\n";
                    }
                }
                return retVal;
            }
        });
        return (String)result;
    }
    
    public String getFilename() {
        Object result = AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Returns the raw field text, which may still be the placeholder prompt.
                return JRecorder.this.filename.getText();
            }
        });
        return (String)result;
    }

    public void setFilename(String fname) {
        // The send methods accept any non-empty text here except the prompt.
        filename.setText(fname);
    }

    /** Selects a playlist as the destination folder for the recording */
    public void setSelectedPlaylist(String selection){
        // In the non-editable dropdown, a name that is not in the list leaves the current
        // selection unchanged.
        playlist.setSelectedItem(selection);
    }

    /** Queries the server for a list of all the available playlists. The returned string contains the playlist names separated by a \n. */
    private String[] loadPlaylists() {
        //build (network path) to server
        URL url = buildUrlToServer();

        //initialize the multipart form data simulator
        MultipartFormDataSimulator mfdSimulator = new MultipartFormDataSimulator(url);
        // The request carries only the action field; the one-byte payload with empty field and
        // file names fills the upload slot of the multipart send.
        mfdSimulator.addNameValue("action", "getPlaylists");

        //send to the server
        String serverResponse = mfdSimulator.send(new byte[1], "", "");

        //the response is a string containing the playlists separated by a line feed char
        String[] playlists = null;
        // A null or blank reply leaves playlists null, which empties the dropdown below and makes
        // getPlaylists return an empty string.
        if(serverResponse != null && !serverResponse.trim().equals("")) {
            // Entries are not trimmed here; blank entries and surrounding whitespace are handled
            // in updatePlaylistsDropDownControl.
            playlists = serverResponse.split("\n");
        }
        
        //finally update the dropdown control
        updatePlaylistsDropDownControl(playlists);

        //return the string list of playlists
        return playlists;
    }

    /** Updates the dropdown list box on the screen to display the actual list of the available playlists */
    private void updatePlaylistsDropDownControl(String[] playlists) {
        //get the current selection
        Object currentSelection = playlist.getSelectedItem();

        //clear any existing items from the dropdown
        playlist.removeAllItems();

        // The items were already removed above, so a null list leaves the dropdown empty.
        if(playlists != null) {
            //repopulate the dropdown
            for(int i = 0; i < playlists.length; i++) {
                // Trimming copes with CRLF replies: "a\r\n\nb" splits into "a\r", "" and "b",
                // which yields the two items a and b.
                if(!playlists[i].trim().equals("")) {
                    playlist.addItem(playlists[i].trim());
                }
            }

            //restore the current selection
            if(currentSelection != null) {
                // If the old selection is no longer offered, the dropdown keeps the first added
                // item selected instead.
                playlist.setSelectedItem(currentSelection);
            }
        }
    }
    
    /** Downloads the LAME encoder (from the server) and saves it on the local hard drive (temp folder) NOTE: assuming write access */
    private void downloadLameEncoder() {
        //obtain the os we're running on
        String os = System.getProperty("os.name");
        
        //lame executable name (for the specific os we're running on)
        lameBin  = (os.indexOf("Windows") > -1)? "lame.exe":null;
        // Each step keeps an earlier match, so the first system found in the order Windows, Mac,
        // Linux, Irix, FreeBSD wins; an os.name containing Mac gives "lame", and a system matching
        // none leaves lameBin null.
        lameBin  = (lameBin==null && os.indexOf("Mac") > -1)? "lame":lameBin;
        lameBin  = (lameBin==null && os.indexOf("Linux") > -1)? "lame":lameBin;
        lameBin  = (lameBin==null && os.indexOf("Irix") > -1)? "lame":lameBin;
        lameBin  = (lameBin==null && os.indexOf("FreeBSD") > -1)? "lame":lameBin;
        
        //lame dll (for the specific os we're running on)
        String lameLib = null;
        // The library name follows the same first-match order: lame_enc.dll on Windows and
        // libmp3lame.a on the other listed systems.
        lameLib  = (os.indexOf("Windows") > -1)? "lame_enc.dll":null;
        lameLib  = (lameLib==null && os.indexOf("Mac") > -1)? "libmp3lame.a":lameLib;
        lameLib  = (lameLib==null && os.indexOf("Linux") > -1)? "libmp3lame.a":lameLib;
        lameLib  = (lameLib==null && os.indexOf("Irix") > -1)? "libmp3lame.a":lameLib;
        lameLib  = (lameLib==null && os.indexOf("FreeBSD") > -1)? "libmp3lame.a":lameLib;
        
        //build (network path) to server
        URL url = buildUrlToServer();
        
        //initialize the multipart form data simulator
        MultipartFormDataSimulator mfdSimulator = new MultipartFormDataSimulator(url);
        // Two separate requests share the action and differ in subaction, one for the executable
        // and one for the library.
        mfdSimulator.addNameValue("action", "getLame");
        mfdSimulator.addNameValue("subaction", "getLameExe");
        
        //send to the server... response is the binary code!
        String serverResponse = mfdSimulator.send(new byte[1], "", "");
        // An empty reply writes nothing and shows no dialog; sendFromDisk falls back to the
        // uncompressed file whenever running the encoder fails.
        if(serverResponse != null && !serverResponse.trim().equals("")) {
            try {
                //create the file
                File outputFile = new File(System.getProperty("java.io.tmpdir"), lameBin);
                FileOutputStream fos = new FileOutputStream(outputFile);
                // The reply is Base64 text that is decoded in full in memory and then written,
                // replacing any earlier file with the same name.
                byte[] buf = Base64.decode(serverResponse);
                fos.write(buf);
                fos.flush();
                fos.close();
                // The executable bit lets sendFromDisk start the file on systems that require it.
                outputFile.setExecutable(true);
            } catch (IOException ex) {
                // Both failure branches only show a dialog; init carries on, and recording still
                // works without MP3 conversion.
                javax.swing.JOptionPane.showMessageDialog(
                    this, 
                    "No writing permission to local hard drive! "+ 
                    "Cannot complete the MP3 Lame Encoder transfer to your computer!", 
                    "Error", 
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                javax.swing.JOptionPane.showMessageDialog(
                    this, 
                    ex.getMessage() + "\n\nCannot complete the MP3 Lame Encoder transfer to your computer!", 
                    "Error", 
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }

        //initialize the multipart form data simulator
        mfdSimulator = new MultipartFormDataSimulator(url);
        mfdSimulator.addNameValue("action", "getLame");
        mfdSimulator.addNameValue("subaction", "getLameEncDll");
        
        //send to the server... response is the binary code!
        serverResponse = mfdSimulator.send(new byte[1], "", "");
        // The library is written next to the executable under lameLib, without the executable bit.
        if(serverResponse != null && !serverResponse.trim().equals("")) {
            try {
                //create the file
                File outputFile = new File(System.getProperty("java.io.tmpdir"), lameLib);
                FileOutputStream fos = new FileOutputStream(outputFile);
                byte[] buf = Base64.decode(serverResponse);
                fos.write(buf);
                fos.flush();
                fos.close();
            } catch (IOException ex) {
                javax.swing.JOptionPane.showMessageDialog(
                    this, 
                    "No writing permission to local hard drive! "+ 
                    "Cannot complete the MP3 Lame Encoder (DLL) transfer to your computer!", 
                    "Error", 
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                javax.swing.JOptionPane.showMessageDialog(
                    this, 
                    ex.getMessage() + "\n\nCannot complete the MP3 Lame Encoder (DLL) transfer to your computer!", 
                    "Error", 
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** Builds the url path to the server */
    private URL buildUrlToServer() {
        // Stays null when the URL is malformed; the finally block returns it anyway, so callers
        // receive null after the error dialog.
        URL url = null;
        try {
            // A processor parameter wins outright; otherwise jRecorder.php is assumed at the root
            // of the code base host.
            if(phpProcessor != null) {
                url = new URL(phpProcessor);
            } else {
                String hostUrl = protocol + "://" + host;
                // A code base on port 8080 gets ":8080" after the host, while a port of -1 means
                // the code base named none and no suffix is added.
                if(port > -1) {
                    hostUrl += ":" + port;
                }
                hostUrl += "/jRecorder.php";
                url = new URL(hostUrl);
            }
        } catch (MalformedURLException ex) {
            if(phpProcessor != null) {
                javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "Unable to establish a network path to the server! [" + phpProcessor + "]",
                    "Error",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            } else {
                javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "Unable to establish a network path to the server! [" + host + "/" + tempFileName + "]",
                    "Error",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            return url;
        }
    }
    
    /** Records from the line and keeps the recording into the memory buffer */
    private void record() {
        TargetDataLine targetDataLine;
        // Signed 16-bit mono PCM, little-endian, at 11025 frames per second with 2 bytes per
        // frame: 11025 × 2 = 22050 bytes of audio per second.
        final AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 11025.0f, 16, 1, 2, 11025.0f, false);
        // The memory path records AU, so sendFromMemory later names the upload with .au.
        this.targetType = AudioFileFormat.Type.AU;
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
        targetDataLine = null;
        try {
            targetDataLine = (TargetDataLine) AudioSystem.getLine(info);
            // A line that cannot be obtained or opened makes the method return before any recorder
            // is created.
            targetDataLine.open(audioFormat);
        } catch (LineUnavailableException e) {
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Unable to get a recording line!", 
                "Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return;
        }
        
        //start the actual recording
        recorder = new AudioRecorder(targetDataLine, targetType, bos);
        // This AudioRecorder writes into the shared bos buffer; the button handlers stop it later
        // through the recorder field.
        recorder.start();
    }

    /** Records from the line and keeps the recording into a temporary file */
    private void recordToDisk() {
        //make sure we have a temporary file to use
        try {
            // A non-null tempfile is reused, and Pause nulls it so that Continue records into a
            // new piece file.
            if(tempfile == null) {
                // Files are named jrec_…_audio in the system temp directory; registering each one
                // right away lets stop delete it even if it never becomes a piece.
                tempfile = File.createTempFile("jrec_", "_audio", new File(System.getProperty("java.io.tmpdir")));
                tempFilesToCleanup.add(tempfile);
            }
        } catch (IOException ex) {
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Unable to create temporary file!", 
                "Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        } catch(SecurityException ex) {
            // Without local file permission the method ends here and no recording starts.
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Sorry, your JAVA security settings are too tight to allow this applet to work!\n\n" + 
                "This applet needs local access in order to be able to record.\n" + 
                "Your voice is kept into a temporary file before your recording is saved on the server.\n\n" +
                "Once you save your recording to the server, the temporary file is removed from your computer.", 
                "Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }

        //prepare the recording target and format information
        TargetDataLine targetDataLine;
        // Same format as record: 500000 bytes of this raw audio is about 22.7 seconds (500000 /
        // 22050).
        final AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 11025.0f, 16, 1, 2, 11025.0f, false);
        // Pieces are WAVE files, which combineRecordedPieces reads back through AudioSystem and
        // writes out again in this same type.
        this.targetType = AudioFileFormat.Type.WAVE;
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
        targetDataLine = null;
        try {
            targetDataLine = (TargetDataLine) AudioSystem.getLine(info);
            targetDataLine.open(audioFormat);
        } catch (LineUnavailableException ex) {
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Unable to get a recording line!", 
                "Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        } catch (IllegalArgumentException ex) {
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Unable to get a recording line due to bad input data!", 
                "Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        } catch (SecurityException ex) {
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Unable to get a recording line due to security restrictions!", 
                "Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        }
        
        //start the actual recording
        recorder = new AudioRecorder(targetDataLine, targetType, tempfile);
        // The recorder targets the temp file, which becomes a piece only when Pause or Stop adds
        // it to recordingPieces.
        recorder.start();
    }

    /** Sends the memory buffered recording to the server (and saves it to the disk - wihtout using a temp file) */
    private void sendFromMemory() {
        //build (network path) to server
        URL url = buildUrlToServer();
        
        //append extension (name extension) to the filename
        String fname = filename.getText().trim();
        // An empty name or the untouched prompt, compared ignoring case, aborts before anything is
        // sent.
        if(fname.length() == 0 || fname.equalsIgnoreCase(filenameMessage)) {
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Specify a name for your recording!", 
                "Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        } else {
            // The extension follows targetType; record sets AU, and the final else also falls back
            // to .au.
            if(targetType.equals(AudioFileFormat.Type.WAVE)) {
                fname = fname.concat(".wav");
            } else if(targetType.equals(AudioFileFormat.Type.AU)) {
                fname = fname.concat(".au");
            } else if(targetType.equals(AudioFileFormat.Type.AIFF)) {
                fname = fname.concat(".aif");
            } else if(targetType.equals(AudioFileFormat.Type.SND)) {
                fname = fname.concat(".snd");
            } else {
                fname = fname.concat(".au");
            }
        }
        
        //initialize the multipart form data simulator
        MultipartFormDataSimulator mfdSimulator = new MultipartFormDataSimulator(url);
        
        //initialize the CHUNK SIZE (size of each chunk to be transfered)
        int CHUNK_SIZE = 500000; // ~500K
        
        //send to the server (using byte chunks & multiple requests)
        byte[] audioBytes = bos.toByteArray();
        // With nothing buffered, totalBytes is 0, the loop below never runs and no message is
        // shown.
        int totalBytes = bos.size();
        int bytesSent = 0;
        int totalNumberOfChunks = (int)Math.ceil(((double)totalBytes) / ((double)CHUNK_SIZE));
        int currentChunkNumber = 0;
        String response = null;
        // With 1,200,000 bytes the loop sends 500000, 500000 and 200000 bytes: at bytesSent
        // 1,000,000 the test 1,500,000 < 1,200,000 fails, so only the remainder is written.
        while(bytesSent < totalBytes) {
            currentChunkNumber++;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(CHUNK_SIZE);
            if(bytesSent + CHUNK_SIZE < totalBytes) {
                baos.write(audioBytes, bytesSent, CHUNK_SIZE);
            } else {
                baos.write(audioBytes, bytesSent, totalBytes-bytesSent);
            }
            
            String uploadAction = "APPEND";
            // Only the first chunk is marked CREATE and carries the selected playlist; every later
            // chunk is sent as APPEND under the same file name.
            if(bytesSent == 0) { 
                uploadAction = "CREATE";
                mfdSimulator.addNameValue("playlist", (String)playlist.getSelectedItem());
            }
            mfdSimulator.addNameValue("uploadAction", uploadAction);
            
            //send the data chunck to the server
            response = mfdSimulator.send(baos.toByteArray(), "audioFile", fname);
            
            // A null response counts like OK here and the next chunk is sent, while any other
            // reply stops the upload.
            if(response==null || response.trim().equalsIgnoreCase("OK")) {
                // The count grows by a full chunk even after the shorter last one, for example to
                // 1,500,000 for 1,200,000 bytes, which the < and >= tests allow for.
                bytesSent += CHUNK_SIZE;
            } else {
                // The reply is shown with HTML tags removed: the lazy pattern strips each span
                // from a < to the nearest >, so "<b>Busy</b> now" becomes "Busy now".
                javax.swing.JOptionPane.showMessageDialog(
                    this, 
                    response.replaceAll("\\<.*?>",""), 
                    "Info",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
                break;
            }
        }
        // The success dialog needs the whole buffer sent and a last reply of OK; a null last reply
        // shows nothing.
        if(bytesSent >= totalBytes && response!=null && response.trim().equalsIgnoreCase("OK")) {
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Your audio recording was successfully saved to the server!", 
                "Info",
                javax.swing.JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Sends the temporary saved recording file to the server */
    private void sendFromDisk() {
        //build (network path) to server
        URL url = buildUrlToServer();

        //make sure recorded audio file has a name
        String fname = filename.getText().trim();
        // The name is checked before any file work, so an unnamed save leaves the pieces
        // untouched.
        if(fname.length() == 0 || fname.equalsIgnoreCase(filenameMessage)) {
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Specify a name for your recording!", 
                "Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }

        //initialize the multipart form data simulator
        MultipartFormDataSimulator mfdSimulator = new MultipartFormDataSimulator(url);

        //initialize the CHUNK SIZE (size of each chunk to be transfered)
        int CHUNK_SIZE = 500000; // ~500K
        
        //obtain a buffered stream to the temporary file
        final BufferedInputStream bis;
        try {
            //combine all the recording pieces into one final file
            tempfile = combineRecordedPieces();
            // A final copy of the joined file's path, needed inside the privileged block as
            // encoder input and to restore tempfile if encoding fails.
            final File oldTempfileRef = new File(tempfile.getAbsolutePath());
            final javax.swing.JApplet applet = this;
            
            //convert the wav file to mp3
            AccessController.doPrivileged( new PrivilegedAction() {
                // Creating the output file and starting a process both need local permissions, so
                // they run under the applet's own permissions here.
                public Object run() {
                    try {
                        //reset the source temporary file to be able to reuse the same tempfile variable
                        tempfile = File.createTempFile(
                            "jrec_", 
                            "_audio.mp3", 
                            new File(System.getProperty("java.io.tmpdir"))
                        );
                        // The MP3 output is registered for cleanup at once, so it is deleted later
                        // even if encoding fails.
                        tempFilesToCleanup.add(tempfile);
        
                        // The array form passes each path as a single argument, so spaces in the
                        // temp directory do not split it; the executable is the file
                        // downloadLameEncoder wrote under lameBin.
                        String[] command = { new File(System.getProperty("java.io.tmpdir"), lameBin).getPath(), oldTempfileRef.getAbsolutePath(), tempfile.getAbsolutePath() };
                        final Process process = Runtime.getRuntime().exec(command);
                        
                        //read the STDOUT to make sure we don't block the other encoding process (at least as long as it's not an error)
                        Thread t1 = new Thread(new Runnable() {
                            // Both output streams are read to the end on their own threads,
                            // because an unread, full pipe could stall the encoder and waitFor
                            // below would then not return.
                            public void run() {
                                InputStreamReader isr = new InputStreamReader(process.getInputStream());
                                BufferedReader br = new BufferedReader(isr);
                                try {
                                    String line = null;
                                    while ((line = br.readLine()) != null);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        
                        //read the STDERR to make sure we don't block the other encoding process
                        Thread t2 = new Thread(new Runnable() {
                            public void run() {
                                InputStreamReader isr = new InputStreamReader(process.getErrorStream());
                                BufferedReader br = new BufferedReader(isr);
                                try {
                                    String line = null;
                                    while ((line = br.readLine()) != null);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
        
                        // Both readers start before waitFor, which blocks until the encoder exits.
                        t1.start();
                        t2.start();
        
                        //make sure the process has finished and succeeded
                        if(process.waitFor() != 0) {
                            // A nonzero exit status is turned into an exception, so it takes the
                            // same fallback path as a failed start.
                            throw new Exception("The MP3 encoder failed!");
                        }
                    } catch (Exception ex) {
                        //fall back to the uncompressed recording
                        tempfile = oldTempfileRef;
                        // After the fallback, tempfile is the joined uncompressed file again, and
                        // the upload continues in targetType with the matching extension.
                        javax.swing.JOptionPane.showMessageDialog(
                            applet,
                            ex.getMessage() +
                            "\n\nCannot convert your recording into the MP3 format! " + 
                            targetType.toString().toUpperCase() + " format will be used instead!",
                            "Error",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                    
                    return "";
                }
            });
            
            //set the input stream from the mp3 source (this point the new tempfile is the mp3 one)
            bis = new BufferedInputStream(new FileInputStream(tempfile));
        } catch (java.io.FileNotFoundException ex) {
            // Reached when the file to upload cannot be opened; nothing is sent.
            javax.swing.JOptionPane.showMessageDialog(
                this, 
                "Cannot locate the temporary file(s) that holds your recording!", 
                "Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        } catch (Exception ex) {
            // Other failures from combineRecordedPieces, including its own messages and errors
            // reading the pieces, are shown as they are and end the save.
            javax.swing.JOptionPane.showMessageDialog(
                this,
                ex.getMessage(),
                "Error",
                javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        //append extension (name extension) to the filename
        if(tempfile.toString().endsWith(".mp3")) {
            // The MP3 output was created with the suffix _audio.mp3, so the file name alone tells
            // whether conversion succeeded.
            fname = fname.concat(".mp3");
        } else if(targetType.equals(AudioFileFormat.Type.WAVE)) {
            fname = fname.concat(".wav");
        } else if(targetType.equals(AudioFileFormat.Type.AU)) {
            fname = fname.concat(".au");
        } else if(targetType.equals(AudioFileFormat.Type.AIFF)) {
            fname = fname.concat(".aif");
        } else if(targetType.equals(AudioFileFormat.Type.SND)) {
            fname = fname.concat(".snd");
        } else {
            fname = fname.concat(".au");
        }
        
        //send to the server (using byte chunks & multiple requests)
        byte[] audioBytes = new byte[CHUNK_SIZE];
        // The size comes from the chosen file, either MP3 or uncompressed.
        long totalBytes = tempfile.length();
        int bytesSent = 0;
        int totalNumberOfChunks = (int)Math.ceil(((double)totalBytes) / ((double)CHUNK_SIZE));
        int currentChunkNumber = 0;
        String response = null;
        // Same chunking as sendFromMemory, but each chunk is first read from the file into the
        // reused buffer at offset 0.
        while(bytesSent < totalBytes) {
            //read the next CHUNK SIZE bytes from the temp file
            try {
                bis.read(audioBytes);
            } catch (IOException ex) {
                javax.swing.JOptionPane.showMessageDialog(
                    this, 
                    "Cannot read from the temporary file that holds your recording! Check your priviliges!", 
                    "Error", 
                    javax.swing.JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            currentChunkNumber++;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(CHUNK_SIZE);

            if(bytesSent + CHUNK_SIZE < totalBytes) {
                baos.write(audioBytes, 0, CHUNK_SIZE);
            } else {
                baos.write(audioBytes, 0, (int)totalBytes-bytesSent);
            }
            
            //NOTE: assuming a playlist has been selected!
            String uploadAction = "APPEND";
            // As in sendFromMemory, the first chunk creates the file in the selected playlist and
            // the later ones append to it.
            if(bytesSent == 0) { 
                uploadAction = "CREATE";
                mfdSimulator.addNameValue("playlist", (String)playlist.getSelectedItem());
            }
            mfdSimulator.addNameValue("uploadAction", uploadAction);
            
            //send the data chunck to the server
            response = mfdSimulator.send(baos.toByteArray(), "audioFile", fname);

            // A null response counts like OK, and any other reply is shown and ends the loop.
            if(response==null || response.trim().equalsIgnoreCase("OK")) {
                bytesSent += CHUNK_SIZE;
            } else {
                javax.swing.JOptionPane.showMessageDialog(
                    this, 
                    response.replaceAll("\\<.*?>",""),
                    "Info",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
                break;
            }
        }
        // Success needs all bytes sent and a last reply of OK.
        if(bytesSent >= totalBytes && response!=null && response.trim().equalsIgnoreCase("OK")) {
            javax.swing.JOptionPane.showMessageDialog(
                this,
                "Your audio recording was successfully saved to the server!",
                "Info",
                javax.swing.JOptionPane.INFORMATION_MESSAGE);
        }
        
        //close the temp file stream
        try { bis.close(); } catch (IOException ex) {}
    }
    
    /** Combines the separate pieces recorded (and saved into separate temp files) into one final audio wave file */
    private File combineRecordedPieces() throws java.io.FileNotFoundException, Exception {
        //create an output wav stream to hold the combined pieces
        File combinedFile = null;
        // The joined file goes into the temp directory and is registered for cleanup before any
        // audio is read.
        try {
            combinedFile = File.createTempFile(
                "jrec_", 
                "_audio", 
                new File(System.getProperty("java.io.tmpdir"))
            );
            tempFilesToCleanup.add(combinedFile);
        } catch (IOException ex) {
            // Both failures are rethrown as plain exceptions, and sendFromDisk shows their message
            // in its generic error dialog.
            throw new Exception(
                "Unable to process your recording from the temporary file!"
            );
        } catch(SecurityException ex) {
            throw new Exception(
                "Sorry, your JAVA security settings are too tight to allow this applet to work!\n\n" + 
                "This applet needs local access in order to be able to record.\n" + 
                "Your voice is kept into a temporary file before your recording is saved on the server.\n\n" +
                "Once you save your recording to the server, the temporary file is removed from your computer."
            );
        }
        
        //prepare an array list of audio stream (holding all the recoding pieces)
        ArrayList audioStreamsList = new ArrayList();
        
        //link the audio streams to the files of the recorded pieces
        for(int i = 0; i < recordingPieces.size(); i++) {
            // Each piece is opened as an audio stream in recording order; a file AudioSystem
            // cannot read makes the whole call fail.
            File tfile = (File)recordingPieces.get(i);
            AudioInputStream ais = AudioSystem.getAudioInputStream(tfile);
            // The first stream's format is used for the joined stream, and recordToDisk records
            // every piece with one fixed format. An empty list makes get(0) throw, which
            // sendFromDisk reports as an error.
            audioStreamsList.add(ais);
        }
        
        //obtain the audio format from the first recording so that we can port the others using the same format
        AudioFormat audioFormat = ((AudioInputStream) audioStreamsList.get(0)).getFormat();
        
        //get the combined audio input stream
        AudioInputStream ais = new SequenceAudioInputStream(
            audioFormat,
            audioStreamsList);
        
        //finally write the final combined audio stream to the output file
        AudioSystem.write(ais, targetType, combinedFile);
        // The sequence is closed after the write; the joined file stays on disk and in the cleanup
        // list.
        ais.close();
        
        return combinedFile;
    }
    
    /** This method is called from init() to initialize the form. */
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc=" UI Form Initialization ">
        jComboBox1 = new javax.swing.JComboBox();
        // The initial labels Record and Pause are the texts the handlers and js methods compare
        // against, so changing them changes the state checks.
        btnRecStop = new javax.swing.JButton();
        btnPausePlay = new javax.swing.JButton();
        playlist = new javax.swing.JComboBox();
        filename = new javax.swing.JTextField();
        btnSave = new javax.swing.JButton();

        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        btnRecStop.setText("Record");
        btnRecStop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRecStopActionPerformed(evt);
            }
        });

        btnPausePlay.setText("Pause");
        btnPausePlay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPausePlayActionPerformed(evt);
            }
        });

        // These placeholder items are replaced by loadPlaylists, which init calls right after this
        // method.
        playlist.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        filename.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                // Selecting all on focus lets typing replace the prompt text at once.
                filenameFocusGained(evt);
            }
        });

        btnSave.setText("Save");
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });

        // Two rows: Record, Pause and the playlist dropdown on top, and the name field with Save
        // below; only the name field and the dropdown grow with the width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(filename, GroupLayout.DEFAULT_SIZE, 297, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSave))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnRecStop)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnPausePlay)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(playlist, 0, 220, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnRecStop)
                    .addComponent(btnPausePlay)
                    .addComponent(playlist, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnSave)
                    .addComponent(filename, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnRecStopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRecStopActionPerformed
        // The label is the state: Stop means a recording is running, and Record means idle.
        if(btnRecStop.getText().equals("Stop")) {
            //stop the recording and prepare for save
            if(recorder!=null) {
                // The stopped piece's file stays in tempfile, so a Save afterwards takes the disk
                // path.
                recorder.stopRecording();
            }
            
            //update buttons to allow recording of the next part
            btnPausePlay.setEnabled(false);
            btnPausePlay.setText("Pause");
            btnRecStop.setText("Record");
            
            //get the recording and save it in the "recordingPieces" array
            if(tempfile != null) {
                // After a Pause, tempfile is already null, so the paused piece is not added a
                // second time.
                recordingPieces.add(tempfile);
            }

        } else {
            //get rid of what was recorded in memory
            if(bos != null) {
                // Starting a new recording discards the memory buffer.
                if(bos.size() > 0) {
                    bos.reset();
                    Runtime.getRuntime().gc();
                }
            }
            
            // A non-null tempfile means a previous disk recording exists. All its temp files are
            // deleted and the piece list restarts, so pressing Record after Stop begins a new
            // recording instead of adding to the old one.
            if(tempfile != null) {
                //get rid of what was recorded in all temporary files
                try {
                    // Cleared before the deletes, so recordToDisk below creates a new file even if
                    // a delete throws.
                    tempfile = null;
                    for(int i = 0; i < tempFilesToCleanup.size(); i++) {
                        File f = (File)tempFilesToCleanup.get(i);
                        if(f.exists()) {
                            f.delete();
                        }
                    }
                    tempFilesToCleanup.clear();
                    recordingPieces = new ArrayList();
                } catch(SecurityException ex) {
                    javax.swing.JOptionPane.showMessageDialog(
                        this,
                        "A previous recording that existed is occupying space that cannot be reclaimed due to lack of priviliges!\n\n" + 
                        "It is safely to delete the following file manually: " + tempFilesToCleanup + "\n\n" +
                        "Recording will continue as usual to a different temporary file as soon as you dismiss this dialog box!",
                        "Error",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                }
                
                //tell the garbage collector to reclaim memory as soon as possible
                Runtime.getRuntime().gc();
            }
            
            //start the recording
            recordToDisk();
            
            //set the button label to stop and enable pausing
            btnRecStop.setText("Stop");
            // Pause becomes available only now, which the enabled check in jsPause relies on.
            btnPausePlay.setEnabled(true);
        }
    }//GEN-LAST:event_btnRecStopActionPerformed

    private void btnPausePlayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPausePlayActionPerformed
        // Pause closes the current piece and Continue starts the next one in a new file, so a
        // recording paused twice ends as three pieces.
        if(btnPausePlay.getText().equals("Pause")) {
            //pause the recording
            if(recorder!=null) {
                recorder.stopRecording();
            }
            btnPausePlay.setText("Continue");
            
            //get the recording and save it in the "recordingPieces" array
            if(tempfile != null) {
                // The paused piece joins the list now, because Stop adds only a non-null tempfile.
                recordingPieces.add(tempfile);
            }
            // Nulling tempfile forces recordToDisk to create a new file on Continue.
            tempfile = null;
        } else {
            //continue recording into a new piece
            recordToDisk();
            btnPausePlay.setText("Pause");
        }
    }//GEN-LAST:event_btnPausePlayActionPerformed

    private void filenameFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_filenameFocusGained
        filename.selectAll();
    }//GEN-LAST:event_filenameFocusGained

    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
        // Any disk recording, whether finished pieces or an open tempfile, takes the disk path;
        // the memory buffer is used only when neither exists.
        if(tempfile != null || recordingPieces.size() > 0) {
            sendFromDisk();
        } else {
            sendFromMemory();
        }
    }//GEN-LAST:event_btnSaveActionPerformed
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnPausePlay;
    /**
     * The labels of the two buttons are the recording state that the handlers and the js methods
     * test.
     */
    private javax.swing.JButton btnRecStop;
    private javax.swing.JButton btnSave;
    private javax.swing.JTextField filename;
    private javax.swing.JComboBox jComboBox1;
    /**
     * Filled from the server's playlist list; its selected item is sent with the first chunk of
     * every upload.
     */
    private javax.swing.JComboBox playlist;
    // End of variables declaration//GEN-END:variables
}
