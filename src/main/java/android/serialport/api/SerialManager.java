/*
 * Holds one process-wide serial port, opened lazily from the static path and baudrate on the first
 * getSerialPort call and reused until closeSerialPort drops it. Changing path or baudrate while a
 * port is open has no effect until it is closed.
 */
package android.serialport.api;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class SerialManager {
    public static    SerialPortFinder mSerialPortFinder  = new SerialPortFinder();
    private static SerialPort       mSerialPort        = null;
    public static File file=new File("/dev/ttyS0");
    public static String path="/dev/ttyS0";
    public static int baudrate = 115200;

    public static SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            /* Check serial port parameters */
            if (path.length() == 0 || baudrate == -1 ) {
                throw new InvalidParameterException();
            }
            /* Open the serial port */
            mSerialPort = new SerialPort(new File(path), baudrate, 0);
        }
        return mSerialPort;
    }

    public static void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }
}
