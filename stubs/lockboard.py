#!/usr/bin/env python3
"""Stand-in for the book box's lock board, a device that can't be had here.

It opens a pseudo-terminal pair (Java has no API for one), sets it raw, prints the path of the
port end as its first line on stdout and answers the command frames that BookBoxAPI writes there,
in the board's reply shape (T = 4C), from a state per bin: all closed (01) at start, 00 is open.
On stderr it prints a line a frame received: its bytes in hex and its code.
"""
import os
import sys
import tty

BINS = 16
VERSION = b"STANDIN_V1.0\r\n"


def reply(code, addr, seq, data):
    length = len(data) + 7
    body = bytes([length >> 8, length & 0xFF, code >> 8, code & 0xFF, addr, 0, 0, seq]) + data
    crc = 0
    for b in body:
        crc ^= b
    frame = bytes([0xF3]) + body + bytes([crc])
    wrapped_len = len(frame) + 3
    checksum = (wrapped_len + 0x4C + sum(frame)) % 256

    def escape(v):
        return bytes([0x7F, v - 0x7D]) if v in (0x7D, 0x7E, 0x7F) else bytes([v])

    return b"\x7d" + escape(wrapped_len) + b"\x4c" + frame + escape(checksum) + b"\x7e"


def answer(frame, state):
    code = frame[3] << 8 | frame[4]
    addr, seq, data = frame[5], frame[8], frame[9:-1]
    print(frame.hex(" ").upper(), "code %04X" % code, file=sys.stderr, flush=True)
    if code == 0x1111:
        state[data[0]] = 0
        return reply(code, addr, seq, bytes([data[0], 0]))
    if code == 0x1110:
        return reply(code, addr, seq, bytes([data[0], state[data[0]]]))
    if code == 0x1100:
        return reply(code, addr, seq, bytes(state))
    if code == 0x1101:
        state[:] = [0] * BINS
        return reply(code, addr, seq, bytes([BINS - 1, 0]))
    if code == 0x1080:
        return reply(code, addr, seq, VERSION)
    return None


def main():
    master, slave = os.openpty()
    tty.setraw(slave)
    print(os.ttyname(slave), flush=True)
    state = [1] * BINS
    buf = b""
    while True:
        try:
            chunk = os.read(master, 256)
        except OSError:
            return
        buf += chunk
        while True:
            start = buf.find(b"\x7d")
            if start < 0:
                buf = b""
                break
            buf = buf[start:]
            end = buf.find(b"\x7e", buf[1]) if len(buf) > 1 else -1
            if end < 0:
                break
            frame, buf = buf[3:buf[1]], buf[end + 1:]
            out = answer(frame, state)
            if out:
                os.write(master, out)


if __name__ == "__main__":
    main()
