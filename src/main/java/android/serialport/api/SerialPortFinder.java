package android.serialport.api;

/**
 * SerialManager keeps one for the process; nothing asks it for a list of devices.
 */
public class SerialPortFinder {
}
