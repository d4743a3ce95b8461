/*
 * Computes the CRC-16/MODBUS checksum of an int array (initial 0xFFFF, reflected polynomial
 * 0xA001, no final XOR). main prints the checksum of a sample frame in decimal.
 */
package com.brilatia.iotcam.util;

public class CRC16Util {

    /**
     * 取得檢查值
     */
    public static int checkSum(int buf[]) {
        int crc = 0xffff; // 初始值 0xFFFF
        int poly = 0xA001; // 多項式

        for (int i = 0; i < buf.length; i++) {
            // Only the low byte of each element counts, so values above 255 and negative values
            // are cut to 8 bits.
            crc = (0x00ff & buf[i]) ^ crc; // 位元組與CRC 初始暫存器內容進行XOR 運算
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) { // (CRC&1)?
                    crc = (crc >> 1) ^ poly;
                } else {
                    crc = crc >> 1;
                }
            }
        }

        return crc;
    }

    public static void main(String[] args) {
        int[] buf = {0x05, 0x03, 0xf0, 0x4c, 0x00, 0x02};
        int crcResult = checkSum(buf);
        System.out.println(String.format("crcResult = %s", crcResult));
    }

}
