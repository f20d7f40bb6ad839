/*
 * Builds and parses the device's binary frames: a head byte, a two-byte big-endian length, a
 * two-byte code, an address byte, a two-byte status, a sequence byte, the payload and a trailing
 * XOR checksum. genCommData serialises the fields into that frame. genSendData wraps it as 7D,
 * length, type, frame, checksum, 7E through a hex-string round trip. In the other direction
 * getNewData drains a RingByteBuffer up to one wrapped packet, unwraps it and parses the inner
 * frame with the byte-array constructor.
 */
package com.cyroren.sdk.bookbox;

public class CommData {
	private byte head = (byte) 0xf3;
	private short len;
	private short code;
	private byte addr = 1;
	private short status;
	private byte seq;
	private byte[] data;
	@SuppressWarnings("unused")
	private byte crc;

	/**
	 * Shared by all instances: each no-arg construction takes its value as the frame sequence,
	 * then increments it, wrapping from 127 to -128.
	 */
	private static byte SEQ = 0x00;

	public CommData() {
		seq = SEQ;
		SEQ++;
	}

	/**
	 * Accepts a bare frame starting at head, or a wrapped one starting with 0x7D. In the wrapped
	 * form, byte 1 minus 2 is the inner frame length and the frame starts at index 3. On any
	 * exception the trace is printed, data is left null and other unparsed fields keep their
	 * defaults.
	 */
	public CommData(byte[] sendData) {
		try {
			if (sendData[0] == 0x7D) {
				int length = sendData[1] - 2;
				byte[] newData = new byte[length];
				System.arraycopy(sendData, 3, newData, 0, length);
				sendData = newData;
			}
			head = sendData[0];
			// Multi-byte fields are big-endian; for example bytes 00 09 give len 9.
			len = (short) ((sendData[1] & 0xFF) << 8 | (sendData[2] & 0xFF));
			code = (short) ((sendData[3] & 0xFF) << 8 | (sendData[4] & 0xFF));
			addr = sendData[5];
			status = (short) ((sendData[6] & 0xFF) << 8 | (sendData[7] & 0xFF));
			seq = sendData[8];
			// len counts code, addr, status, seq, payload and crc, which is 7 bytes plus the
			// payload; with len 9 the two payload bytes at indexes 9 and 10 are copied and index
			// 11 is the crc. A len below 7 or past the array end throws and lands in the catch.
			data = new byte[len - 7];
			System.arraycopy(sendData, 9, data, 0, data.length);
			// The stored checksum is read but not compared against the computed one.
			crc = sendData[sendData.length - 1];
		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		}
	}

	/**
	 * A bare length test: 15 bytes or more passes, whatever the content.
	 */
	public static boolean isCommData(byte[] receiveData) {
		return receiveData.length >= 15;
	}

	public byte getHead() {
		return head;
	}

	public void setHead(byte head) {
		this.head = head;
	}

	public short getLen() {
		return len;
	}

	public void setLen(short len) {
		this.len = len;
	}

	public short getCode() {
		return code;
	}

	public void setCode(short code) {
		this.code = code;
	}

	public byte getAddr() {
		return addr;
	}

	public void setAddr(byte addr) {
		this.addr = addr;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte getSeq() {
		return seq;
	}

	public void setSeq(byte seq) {
		this.seq = seq;
	}

	/**
	 * Recomputes len from the payload on every call, so setLen has no effect on the output. With a
	 * 2-byte payload, len is 9 and the frame is 12 bytes: 9 header bytes, 2 payload bytes and the
	 * checksum.
	 */
	public byte[] genCommData() {
		int datalen = data == null ? 0 : data.length;
		byte[] frame = new byte[datalen + 7 + 1 + 2];

		len = (short) (datalen + 7);

		frame[0] = head;
		frame[1] = (byte) ((len & 0xFF00) >> 8);
		frame[2] = (byte) (len & 0xFF);
		frame[3] = (byte) ((code & 0xFF00) >> 8);
		frame[4] = (byte) (code & 0xFF);
		frame[5] = addr;
		frame[6] = (byte) ((status & 0xFF00) >> 8);
		frame[7] = (byte) (status & 0xFF);
		frame[8] = seq;
		if (data != null) {
			System.arraycopy(data, 0, frame, 9, datalen);
		}

		// XOR checksum over everything from the length high byte up to the last byte
		byte crc = frame[1];
		for (int i = 2; i < frame.length - 1; i++) {
			crc ^= (frame[i]);
		}
		frame[frame.length - 1] = crc;

		return frame;
	}

	/**
	 * isAck selects the type byte, 48 for an acknowledgement and 50 otherwise. The frame bytes are
	 * copied into the packet unescaped; only the length and checksum bytes use the 7F escapes.
	 */
	public byte[] genSendData(boolean isAck) {
		String data = ByteArrayToString(genCommData()).toUpperCase();
		String[] dd = data.split(" ");

		// The length counts the frame bytes plus 3. A 12-byte frame gives 15, written as 0F.
		String len = Integer.toHexString(dd.length + 3).toUpperCase();
		if (len.length() == 1) {
			len = "0" + len;
		}
		if (len.equals("7D")) {
			len = "7F 00";
		}
		if (len.equals("7E")) {
			len = "7F 01";
		}
		if (len.equals("7F")) {
			len = "7F 02";
		}

		// The checksum is the sum of the length value (before its 7F escape), the type and every
		// frame byte, mod 256. For example, a sum of 0x1A3 gives A3.
		int checkSum = dd.length + 3
				+ Integer.parseInt(isAck ? "48" : "50", 16);
		for (int i = 0; i < dd.length; i++) {
			checkSum += Integer.parseInt(dd[i], 16);
		}
		String crc = Integer.toHexString(checkSum % 256).toUpperCase();
		System.out.println("..................." + crc);
		if (crc.equals("7D"))
			crc = "7F 00";
		if (crc.equals("7E"))
			crc = "7F 01";
		if (crc.equals("7F"))
			crc = "7F 02";

		String sendData = isAck ? ("7D " + len + " 48 " + data + " " + crc + " 7E")
				: ("7D " + len + " 50 " + data + " " + crc + " 7E");
		return StringToByteArray(sendData);
	}

	public static String ByteArrayToString(byte[] ba) {
		StringBuilder hex = new StringBuilder();
		if (ba != null) {
			for (byte b : ba) {
				hex.append(String.format("%02X ", b));
			}
		}
		return hex.toString().trim();
	}

	/**
	 * The limit is tested after a byte is appended, so a num of 0 or less still yields the first
	 * byte of a non-empty array.
	 */
	public static String ByteArrayToString(byte[] ba, int num) {
		StringBuilder hex = new StringBuilder();
		int i = 0;
		if (ba != null) {
			for (byte b : ba) {
				hex.append(String.format("%02X ", b));
				i++;
				if (i >= num) {
					break;
				}
			}
		}
		return hex.toString().trim();
	}

	/**
	 * Expects single-space-separated hex tokens, as ByteArrayToString produces; values above 7F
	 * wrap to negative bytes, and an empty or malformed token throws NumberFormatException.
	 */
	public static byte[] StringToByteArray(String hexString) {
		String[] ss = hexString.split(" ");
		byte[] bs = new byte[ss.length];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = (byte) Integer.parseInt(ss[i], 16);
		}
		return bs;
	}

	/**
	 * Minimal check before parsing: a non-empty array, a first byte of 0xF3 and a length of at
	 * least 7.
	 */
	private static boolean checkData(byte[] data, int len) {
		if (data == null || data.length == 0) {
			return false;
		}
		if (data[0] != (byte) 0xf3) {
			return false;
		}
		if (len < 7) {
			return false;
		}
		return true;
	}

	/**
	 * 获取一条最新的数据
	 */
	public static CommData getNewData(RingByteBuffer buffer) {
		boolean head = false;
		boolean end = false;

		RingByteBuffer newBuffer = new RingByteBuffer(256);
		byte[] tb;

		// Bytes before the first 0x7D are consumed and discarded. After the start, bytes are
		// copied one at a time until 0x7E.
		while (buffer.getUsedBytes() > 0) {
			tb = buffer.pollBytes(1);
			if (tb != null) {
				if (!head) {
					if (tb[0] == 0x7D) {
						newBuffer.putBytes(tb);
						tb = buffer.pollBytes(1);
						// The length byte is signed, so values of 0x80 and above count as negative
						// and abort here with the 7D and length already consumed.
						if (tb == null || tb[0] < 1) {
							return null;
						}
						newBuffer.putBytes(tb);
						// The length byte counts itself, so length minus 1 more bytes are taken in
						// one poll. If fewer are queued, the poll returns null and nothing is
						// added.
						tb = buffer.pollBytes(tb[0] - 1);
						newBuffer.putBytes(tb);
						head = true;
					}
					continue;
				} else {
					newBuffer.putBytes(tb);
					if (tb[0] == 0x7E) {
						end = true;
						break;
					} else {
						continue;
					}
				}
			}
			// Reached when a single-byte poll returns null. The bytes read so far are lost and the
			// method returns null.
			break;
		}
		if (head & end) {
			byte[] nb = newBuffer.pollBytes(newBuffer.getUsedBytes());
			if (nb == null || nb.length < 3) {
				return null;
			}

			// Index 0 is 7D, 1 the length and 2 the type, so the inner frame begins at index 3. A
			// length byte of 0x0D gives an 11-byte frame.
			byte realLength = (byte) (nb[1] - 2);
			if (realLength < 0 || realLength > nb.length - 3) {
				return null;
			}
			byte[] realData = new byte[realLength];
			System.arraycopy(nb, 3, realData, 0, realLength);

			if (checkData(realData, realLength)) {
				// A frame too short for its header or its len field does not parse and is dropped.
				CommData cd = new CommData(realData);
				return cd.getData() == null ? null : cd;
			} else {
				return null;
			}

		}

		return null;
	}

	/**
	 * Same bytes as genSendData, rendered as space-separated uppercase hex.
	 */
	public String toSendDataString(boolean isAck) {
		return ByteArrayToString(genSendData(isAck));

	}
	
	public String toDataString() {
		return ByteArrayToString(genCommData());
	}

}
