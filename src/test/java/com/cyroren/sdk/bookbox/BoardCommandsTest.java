/*
 * Each test starts a new lock board process and closes whatever port SerialManager still holds. It
 * then points the BookBoxAPI singleton at the new process's port. Commands go out through
 * UniBookBoxAPI, which answers JSON objects to a callback, or through BookBoxAPI, which answers "N
 * open" or "N closed" to registered listeners. Board records both kinds of answer in events, and
 * each await idles the main Looper until the expected number of events has arrived. The stop
 * method unregisters Board and kills its process.
 */
package com.cyroren.sdk.bookbox;

import android.serialport.api.SerialManager;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The board commands, through UniBookBoxAPI and BookBoxAPI, against the lock board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BoardCommandsTest {
    private Board board;
    private BookBoxAPI api;

    @Before
    public void start() throws Exception {
        board = new Board();
        SerialManager.closeSerialPort();
        api = BookBoxAPI.getInstance();
        api.initSerial(board.port, 115200, true);
    }

    @After
    public void stop() {
        api.unregister(board);
        board.process.destroy();
    }

    @Test
    public void openLockReportsTheBinOpen() {
        new UniBookBoxAPI().openLock(5, board);
        board.await(1);
        // One openLock call is expected to give exactly one callback reply, carrying the bin and
        // its state.
        assertEquals(Arrays.asList(JSON.parseObject("{\"pos\":5,\"isOpen\":true}")), board.events);
    }

    @Test
    public void queryLockStatusReportsClosedThenOpen() {
        UniBookBoxAPI module = new UniBookBoxAPI();
        module.queryLockStatus(6, board);
        // Each await asks for one more event than the last, so the three replies line up with the
        // three calls in order. events.get(1) is openLock's reply and is not checked.
        board.await(1);
        module.openLock(6, board);
        board.await(2);
        module.queryLockStatus(6, board);
        board.await(3);
        assertEquals(JSON.parseObject("{\"pos\":6,\"isOpen\":false}"), board.events.get(0));
        assertEquals(JSON.parseObject("{\"pos\":6,\"isOpen\":true}"), board.events.get(2));
    }

    @Test
    public void queryAllLockStatusReportsEachBin() {
        UniBookBoxAPI module = new UniBookBoxAPI();
        module.openLock(2, board);
        board.await(1);
        // queryAllLockStatus takes no callback, yet the test expects its sixteen replies in
        // board.events after openLock's one. That gives 17 = 1 + 16 bins, with only bin 2 open.
        module.queryAllLockStatus();
        board.await(17);
        assertEquals(17, board.events.size());
        for (int bin = 0; bin < 16; bin++) {
            assertEquals(JSON.parseObject("{\"pos\":" + bin + ",\"isOpen\":" + (bin == 2) + "}"), board.events.get(bin + 1));
        }
    }

    @Test
    public void openAllLockOpensEveryBin() {
        // With Board registered as a listener, event 0 is openAllLock's reply and events 1 to 16
        // come from the query, one per bin.
        api.register(board);
        api.openAllLock();
        board.await(1);
        api.queryAllLockStatus();
        board.await(17);
        assertEquals(17, board.events.size());
        for (int bin = 0; bin < 16; bin++) {
            assertEquals(bin + " open", board.events.get(bin + 1));
        }
    }

    @Test
    public void queryBoardInfoReportsTheVersionText() {
        UniBookBoxAPI module = new UniBookBoxAPI();
        // queryBoardInfo takes no callback. The test expects its reply to reach board second,
        // after the reply to getWifiMac, which is the call that handed board over as a callback.
        module.getWifiMac(board);
        module.queryBoardInfo();
        board.await(2);
        assertEquals(JSON.parseObject("{\"board\":\"STANDIN_V1.0\\r\\n\"}"), board.events.get(1));
    }

    @Test
    public void rebootFrameReachesTheBoard() {
        api.reboot();
        // The board process prints one line per frame it receives on its standard error, and Board
        // collects these lines in frames. In the regex, each ".." matches any two characters.
        Board.idleUntil(() -> !board.frames.isEmpty());
        assertTrue(board.frames.toString(), board.frames.get(0).matches("F3 00 09 00 10 00 00 00 .. AA 55 .. code 0010"));
    }

    @Test
    public void aListenerRegisteredTwiceGetsOneEventAndNoneOnceUnregistered() throws Exception {
        api.register(board);
        // Registering the same listener twice must not double its events, so the final list holds
        // a single "1 open".
        api.register(board);
        api.openLock(1);
        board.await(1);
        // After unregistering, a second openLock is sent with its own callback. Waiting for that
        // reply and idling the Looper once more gives any stray listener event time to arrive
        // before the check.
        api.unregister(board);
        List<Object> replies = new ArrayList<>();
        new UniBookBoxAPI().openLock(1, replies::add);
        Board.idleUntil(() -> !replies.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("1 open"), board.events);
    }

    @Test
    public void initSerialMovesTheSdkToANewPort() throws Exception {
        Board second = new Board();
        try {
            api.register(second);
            // The shared port is closed before initSerial gets the second board's port. Since
            // second is the only listener, its lone "5 open" shows that the command went to the
            // new port.
            SerialManager.closeSerialPort();
            api.initSerial(second.port, 115200, true);
            api.openLock(5);
            second.await(1);
            assertEquals(Arrays.asList("5 open"), second.events);
        } finally {
            api.unregister(second);
            second.process.destroy();
        }
    }
}
