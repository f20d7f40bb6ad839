/*
 * Exercises CommData, BoardData and RingByteBuffer in plain JUnit, without Robolectric. The tests
 * cover framing a command, reading a wrapped reply, cutting replies out of a byte pool, BoardData
 * packets, and the ring buffer's capacity and wrap-around rules. Bytes are written and compared as
 * space-separated hex through StringToByteArray and ByteArrayToString.
 */
package com.cyroren.sdk.bookbox;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The frame, packet and buffer rules that the board commands rest on. */
public class FrameTest {
    /** The board's reply to 0x1080 held in BookBoxAPI.test(). */
    private static final String BOARD_REPLY = "7D 23 4C F3 00 1D 10 80 01 00 00 00 48 4C 43 30 32 31 5F 56 31 2E 30"
            + " 5F 32 30 32 30 31 32 30 38 0D 0A 8D 50 7E";

    /**
     * The code and sequence are fixed at 0x1111 and 0, so the expected bytes below differ only
     * with the bin passed in.
     */
    private static CommData openLock(int bin) {
        CommData cd = new CommData();
        cd.setCode((short) 0x1111);
        cd.setSeq((byte) 0);
        cd.setData(new byte[]{(byte) bin});
        return cd;
    }

    private static RingByteBuffer pool(String hex) {
        // Every frame used here is far shorter than 256 bytes, so putBytes never refuses them.
        RingByteBuffer pool = new RingByteBuffer(256);
        pool.putBytes(CommData.StringToByteArray(hex));
        return pool;
    }

    @Test
    public void commandsAreFramedWithLenCrcAndChecksum() {
        CommData cd = openLock(5);
        assertEquals("F3 00 08 11 11 01 00 00 00 05 0C", cd.toDataString());
        assertEquals(8, cd.getLen());
        // Passing true or false changes one header byte and the trailing byte before 7E, and
        // leaves the rest of the frame as it is.
        assertEquals("7D 0E 48 F3 00 08 11 11 01 00 00 00 05 0C 85 7E", cd.toSendDataString(true));
        assertEquals("7D 0E 50 F3 00 08 11 11 01 00 00 00 05 0C 8D 7E", cd.toSendDataString(false));
        // checksum 7D goes out as 7F 00
        assertEquals("7D 0E 48 F3 00 08 11 11 01 00 00 00 01 08 7F 00 7E", openLock(1).toSendDataString(true));
    }

    @Test
    public void aWrappedReplyIsRead() {
        CommData cd = new CommData(CommData.StringToByteArray(BOARD_REPLY));
        assertEquals(0x1080, cd.getCode());
        assertEquals(0x1D, cd.getLen());
        assertEquals("HLC021_V1.0_20201208\r\n", new String(cd.getData()));
    }

    @Test
    public void getNewDataCutsAReplyOutOfThePool() {
        CommData cd = CommData.getNewData(pool(BOARD_REPLY));
        assertEquals("HLC021_V1.0_20201208\r\n", new String(cd.getData()));
        // Bytes ahead of the frame are skipped. The third pool yields null rather than a CommData.
        assertEquals(0x1080, CommData.getNewData(pool("01 02 " + BOARD_REPLY)).getCode());
        assertNull(CommData.getNewData(pool("7D 07 69 E6 00 00 00 56 7E")));
    }

    @Test
    public void boardDataPackets() {
        byte[] raw = CommData.StringToByteArray("7D 04 49 02 4F 7E");
        assertTrue(BoardData.isPacket(raw));
        // Dropping the trailing 7E, or leaving too few bytes between the ends, makes isPacket
        // false.
        assertFalse(BoardData.isPacket(CommData.StringToByteArray("7D 04 49 02 4F")));
        assertFalse(BoardData.isPacket(CommData.StringToByteArray("7D 04 7E")));
        BoardData bd = new BoardData(raw);
        assertEquals(0x49, bd.getCmd());
        assertArrayEquals(new byte[]{2}, bd.getData());
        bd.setData(new byte[]{1, 2});
        assertEquals("7D 05 48 01 02 50 7E", CommData.ByteArrayToString(bd.toBytes(true)));
    }

    @Test
    public void ringBufferWrapsAndRefusesWhatDoesNotFit() {
        RingByteBuffer ring = new RingByteBuffer(8);
        assertTrue(ring.putBytes(new byte[]{1, 2, 3, 4, 5, 6}));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ring.pollBytes(4));
        // With capacity 8, putting 6 bytes and polling 4 leaves 2. Adding 4 more makes 6 and wraps
        // past the array's end. Adding 3 more would make 9, so putBytes returns false and stores
        // none of them, leaving 6.
        assertTrue(ring.putBytes(new byte[]{7, 8, 9, 10}));
        assertFalse(ring.putBytes(new byte[]{11, 12, 13}));
        assertEquals(6, ring.getUsedBytes());
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9, 10}, ring.pollBytes(6));
        // Asking for more bytes than are held returns null, not a shorter array.
        assertNull(ring.pollBytes(1));
    }

    @Test
    public void ringBufferPacketsKeepTheBytesAfterThem() {
        // A 7E ahead of the 7D does not count as a packet.
        assertFalse(pool("7E 7D 04").hasPacket());
        RingByteBuffer ring = pool("01 7D 04 49 02 4F 7E 7D 23");
        assertTrue(ring.hasPacket());
        // getPacket drops the leading 01 and returns the bytes up to and including 7E. The
        // trailing 7D 23 stays in the buffer.
        assertEquals("7D 04 49 02 4F 7E", CommData.ByteArrayToString(ring.getPacket()));
        assertEquals("7D 23", CommData.ByteArrayToString(ring.pollBytes(ring.getUsedBytes())));
    }
}
