/*
 * Computes the CRC bit by bit, most significant bit first; length lets a caller cover only a
 * prefix, and "123456789" gives 0x31C3.
 */
package com.fenlanix.update.utils;

/**
 * CRC-16/XMODEM: polynomial 0x1021, initial value 0, no reflection, no final xor.
 */
public class crctest {
	public static int crc16(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}
}
