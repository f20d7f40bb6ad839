/*
 * Fixed-capacity byte FIFO: putBytes appends an array only when all of it fits, and pollBytes
 * removes bytes in arrival order, so stored data is never overwritten. readSequence and
 * writeSequence hold the index of the last byte read and last byte written, start at -1, and wrap
 * to index 0 when a copy passes the end. usedBytes and remainBytes always sum to capacity. Every
 * public method is synchronized and the read and write methods also take a ReentrantLock; both are
 * reentrant, so hasPacket and getPacket can call the other methods while holding them.
 */
package com.cyroren.sdk.bookbox;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 一个byte型环型队列,没有存满不会覆盖,剩余空间不足时不再存入
 * 
 */

public class RingByteBuffer {
	Lock lock = new ReentrantLock();
	volatile int readSequence;
	volatile int writeSequence;
	volatile int usedBytes;
	volatile int remainBytes;
	volatile byte[] data;
	int capacity;

	public RingByteBuffer(int capacity) {
		this.capacity = capacity;
		data = new byte[capacity];
		readSequence = -1;
		writeSequence = -1;
		remainBytes = capacity;
		usedBytes = 0;
	}

	/**
	 * 往环形队列里存入byte数据
	 * 
	 * @param tmpData
	 *            要存入的数据
	 * @param start
	 *            要存入数据的开始位置
	 * @param length
	 *            要存入数据的长度
	 */
	public synchronized boolean putBytes(byte[] tmpData, int start, int length) {
		// A length of 0 or less stores nothing. The slice is copied first, then stored by the
		// array overload.
		if (length <= 0) {
			return false;
		}
		byte[] nData = new byte[length];
		System.arraycopy(tmpData, start, nData, 0, length);
		return putBytes(nData);
	}

	/**
	 * 往环形队列里存入byte数据
	 * 
	 * @param tmpData
	 *            要存入的数据
	 */
	public synchronized boolean putBytes(byte[] tmpData) {
		lock.lock();
		if (tmpData == null || tmpData.length == 0
				|| remainBytes < tmpData.length) {
			lock.unlock();
			return false;
		}
		// While the read index is at or behind the write index, free space runs from after
		// writeSequence to the array end and then from index 0. Otherwise it lies between the two
		// indexes and one copy is enough.
		if (readSequence <= writeSequence) {
			int remainLength = capacity - writeSequence - 1;
			if (tmpData.length <= remainLength) {
				System.arraycopy(tmpData, 0, data, writeSequence + 1,
						tmpData.length);
				writeSequence = writeSequence + tmpData.length;
			} else {
				System.arraycopy(tmpData, 0, data, writeSequence + 1,
						remainLength);
				System.arraycopy(tmpData, remainLength, data, 0, tmpData.length
						- remainLength);
				// Capacity 8, writeSequence 5, 5 bytes in: 2 go to indexes 6 and 7, 3 go to
				// indexes 0 to 2, and writeSequence becomes 2.
				writeSequence = tmpData.length - remainLength - 1;
			}
		} else {
			System.arraycopy(tmpData, 0, data, writeSequence + 1, tmpData.length);
			writeSequence = writeSequence + tmpData.length;
		}
		remainBytes -= tmpData.length;
		usedBytes += tmpData.length;
		lock.unlock();
		return true;
	}

	/**
	 * 从环形队列里取出指定长度数据
	 * 
	 * @param length
	 *            要取出的长度
	 * @return null:队列里的数据不够指定长度
	 */
	public synchronized byte[] pollBytes(int length) {
		lock.lock();
		if (usedBytes < length) {
			lock.unlock();
			return null;
		}
		byte[] tmpData = new byte[length];
		// When the requested bytes end at or before writeSequence, one copy is enough. Otherwise
		// the read may pass the array end.
		if (readSequence + length <= writeSequence) {
			System.arraycopy(data, readSequence + 1, tmpData, 0, length);
			readSequence = readSequence + length;
		} else {
			int remainLength = capacity - readSequence - 1;
			if (length <= remainLength) {
				System.arraycopy(data, readSequence + 1, tmpData, 0, length);
				readSequence = readSequence + length;
			} else {
				System.arraycopy(data, readSequence + 1, tmpData, 0,
						remainLength);
				System.arraycopy(data, 0, tmpData, remainLength,
						length - remainLength);
				// Capacity 8, readSequence 3, 7 bytes out: indexes 4 to 7 give 4 bytes, indexes 0
				// to 2 give 3, and readSequence becomes 2.
				readSequence = length - remainLength - 1;
			}
		}
		usedBytes -= length;
		remainBytes += length;
		lock.unlock();
		return tmpData;
	}

	/**
	 * 从环形队列里获取指定长度数据,数据不会从队列里清除
	 */
	public synchronized byte[] lookBytes(int length) {
		lock.lock();
		if (usedBytes < length) {
			lock.unlock();
			return null;
		}
		byte[] tmpData = new byte[length];
		if (readSequence + length <= writeSequence) {
			System.arraycopy(data, readSequence + 1, tmpData, 0, length);
		} else {
			int remainLength = capacity - readSequence - 1;
			if (length <= remainLength) {
				System.arraycopy(data, readSequence + 1, tmpData, 0, length);
			} else {
				System.arraycopy(data, readSequence + 1, tmpData, 0,
						remainLength);
				System.arraycopy(data, 0, tmpData, remainLength,
						length - remainLength);
			}
		}
		lock.unlock();
		return tmpData;
	}

	/**
	 * 清空环形队列
	 */
	public synchronized void clear() {
		usedBytes = 0;
		remainBytes = capacity;
		readSequence = -1;
		writeSequence = -1;
	}

	/**
	 * 获取数据队列内已存字节数
	 */
	public synchronized int getUsedBytes() {
		return usedBytes;
	}

	/**
	 * 获取数据队列内剩余字节数
	 */
	public synchronized int getRemainBytes() {
		return remainBytes;
	}

	/**
	 * The start is the last 0x7D before the first 0x7E. The result is true only when such a 7D
	 * exists, and the queue is left unchanged.
	 */
	public synchronized boolean hasPacket() {
		boolean result = false;
		int length=0;
		lock.lock();
		try {
			length = getUsedBytes();
			if (length > 0) {
				byte[] bytes = lookBytes(length);
				int usedStartIndex = -1;
				int usedEndIndex = -1;
				for (int i = 0; i < length; i++) {
					if (bytes[i] == (byte) 0x7d) {
						usedStartIndex = i;
					} else if (bytes[i] == (byte) 0x7e) {
						usedEndIndex = i;
						break;
					}
				}
				if (usedStartIndex < usedEndIndex) {
					if (usedStartIndex != -1 && usedEndIndex != -1) {
						result = true;
					}
				}
			}
		} finally {
			lock.unlock();
		}

		return result;
	}

	public synchronized byte[] getPacket() {
		lock.lock();
		try {
			int length = getUsedBytes();
			if (length > 0) {
				// The whole queue is drained up front. If no 7D precedes the first 7E, null is
				// returned and those bytes are not put back.
				byte[] bytes = pollBytes(length);
				int usedStartIndex = -1;
				int usedEndIndex = -1;
				for (int i = 0; i < length; i++) {
					if (bytes[i] == (byte) 0x7d) {
						usedStartIndex = i;
					} else if (bytes[i] == (byte) 0x7e) {
						usedEndIndex = i;
						break;
					}
				}
				if (usedStartIndex == -1 || usedEndIndex == -1) {
					return null;
				}
				if (usedStartIndex < usedEndIndex) {
					// The packet includes both the 7D and the 7E. Bytes before the 7D are dropped.
					byte[] dd = new byte[usedEndIndex - usedStartIndex + 1];
					System.arraycopy(bytes, usedStartIndex, dd, 0, dd.length);
					// put the bytes after the packet back into the queue
					byte[] nd = new byte[length - usedEndIndex - 1];
					System.arraycopy(bytes, usedEndIndex + 1, nd, 0, nd.length);
					// The queue is empty at this point, so the remaining bytes keep their order.
					// When the 7E was the last byte, nd is empty and putBytes stores nothing.
					putBytes(nd);
					return dd;
				}
			}
		} finally {
			lock.unlock();
		}
		return null;
	}

}
