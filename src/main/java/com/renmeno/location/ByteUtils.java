/*
 * Splits an int into four bytes, lowest byte first: 0x01020304 gives 04, 03, 02, 01.
 */
package com.renmeno.location;

public final class ByteUtils {

    public static byte[] toLittleEndianBytes(int i) {
        byte[] buf = new byte[4];
        buf[3] = (byte) ((i >> 24) & 0xFF);
        buf[2] = (byte) ((i >> 16) & 0xFF);
        buf[1] = (byte) ((i >>  8) & 0xFF);
        buf[0] = (byte) (i & 0xFF);
        return buf;
    }
}
