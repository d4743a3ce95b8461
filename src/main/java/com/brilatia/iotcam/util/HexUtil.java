package com.brilatia.iotcam.util;

/**
 * Hex text of byte arrays.
 */
public class HexUtil {

    /**
     * Two lowercase hex digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
     */
    public static String byteArrayToHex(byte[] bytes) {
        // The capacity is the exact length of the result. An empty array gives an empty string.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff turns the byte into an int from 0 to 255, so (byte) 0xa0, which is -96,
            // becomes 160 and prints as "a0".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
