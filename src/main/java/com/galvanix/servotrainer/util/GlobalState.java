package com.galvanix.servotrainer.util;

import android.app.Application;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The application: holds the streams of the Bluetooth link to the Mini Pro board.
 */
public class GlobalState extends Application {

    /**
     * Set by MainActivity once a socket connects, and null before that. Every screen that talks to
     * the board shares these streams.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    // Getters and setters
    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
