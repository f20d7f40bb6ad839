/*
 * Checks that the device exists and is readable and writable, runs stty on it and waits for stty
 * to exit, and opens one input and one output stream on the device only after stty succeeds. The
 * getters return those same two streams, and close closes both of them.
 */
package android.serialport.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a serial device for reading and writing, with the line set raw, without echo and at the
 * given baud rate through stty.
 */
public class SerialPort {

    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.exists()) {
            throw new IOException("No such serial device: " + device);
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No read/write permission to " + device);
        }
        // stty's error output is merged into its standard output, and neither is read here. Only
        // the exit code decides whether setup succeeded.
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
                .redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("stty refused " + device + " at " + baudrate);
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting for stty is reported through the same checked IOException
            // as a refused stty.
            throw new IOException(e);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
