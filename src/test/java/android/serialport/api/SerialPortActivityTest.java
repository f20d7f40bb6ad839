/*
 * Drives SerialManager's shared port and SerialPortActivity under Robolectric. The @Before hook
 * closes the shared port, so each test opens it again from SerialManager.path. One test checks the
 * two ways opening is refused and the toast the Activity shows for each. The other talks to the
 * lock board process that Board starts. It checks that reply bytes reach a subclass and that
 * destroying the Activity closes the port.
 */
package android.serialport.api;

import com.cyroren.sdk.bookbox.Board;
import com.cyroren.sdk.bookbox.CommData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The shared port and the Activity that apps build on it. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortActivityTest {

    /**
     * Every chunk passed to onDataReceived is appended to received. Writes and reads of received
     * share one lock, so text() sees whole chunks even if onDataReceived runs on another thread.
     */
    public static class Reader extends SerialPortActivity {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Override
        protected void onDataReceived(byte[] buffer, int size) {
            synchronized (received) {
                received.write(buffer, 0, size);
            }
        }

        String text() {
            synchronized (received) {
                // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes
                // without loss or replacement characters.
                return new String(received.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
            }
        }
    }

    @Before
    public void closePort() {
        SerialManager.closeSerialPort();
    }

    @Test
    public void anEmptyPathOrAMissingDeviceIsRefusedWithItsToast() {
        SerialManager.path = "";
        // An empty path and a missing device fail with different exceptions, and creating the
        // Activity afterwards shows a different toast for each.
        assertThrows(InvalidParameterException.class, SerialManager::getSerialPort);
        Robolectric.buildActivity(Reader.class).create();
        assertEquals("Please configure your serial port first\"", ShadowToast.getTextOfLatestToast());

        SerialManager.path = "/dev/no-such-serial-port";
        assertThrows(IOException.class, SerialManager::getSerialPort);
        Robolectric.buildActivity(Reader.class).create();
        assertEquals("The serial port can not be opened for an unknown reason", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSubclassGetsThePortsBytesAndOnDestroyClosesThePort() throws Exception {
        Board board = new Board();
        try {
            SerialManager.path = board.port;
            ActivityController<Reader> controller = Robolectric.buildActivity(Reader.class).create();
            Reader reader = controller.get();
            CommData query = new CommData();
            query.setCode((short) 0x1080);
            reader.mOutputStream.write(query.genSendData(true));
            // Replies arrive asynchronously, so this idles the main Looper for up to five seconds
            // until the version text appears.
            Board.idleUntil(() -> reader.text().contains("STANDIN_V1.0"));
            assertTrue(reader.text().contains("STANDIN_V1.0"));

            OutputStream port = reader.mOutputStream;
            controller.destroy();
            // The stream taken before destroy now refuses writes, which shows that onDestroy
            // closed the port and did not merely drop its reference.
            assertThrows(IOException.class, () -> port.write(0));
        } finally {
            board.process.destroy();
        }
    }
}
