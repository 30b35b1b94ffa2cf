/*
 * Turns one chunk of the firmware file into a byte frame for the printer. The three public
 * builders differ only in the command byte and in whether the file name comes first, and all three
 * share frame, which lays out the header, copies the payload and appends the CRC bytes and the
 * checksum. The CRC bytes come from the static fields, so the caller must set them for the whole
 * file before building any frame.
 */
package com.fenlanix.update.utils;

import java.nio.charset.Charset;

/**
 * Builds the frames of a firmware update. Every frame has one layout:
 * <pre>
 * 0x55 0xAA | command (1 first, 2 middle, 3 last) | packet number (2 bytes, low first; the first
 * packet is 0) | number of packets (2 bytes, low first) | payload length (2 bytes, low first) |
 * payload | crc16_1 | crc16_2 | checksum (low byte of the sum of all bytes before it)
 * </pre>
 * The first packet's payload is the file name in 42 bytes (UTF-8, cut or padded with zeros)
 * followed by its 2000 data bytes; every other payload is data alone.
 */
public class UpdateMessage {
	/** 整个升级文件CRC的低字节 */
	public static int crc16_1;
	/** 整个升级文件CRC的高字节 */
	public static int crc16_2;

	private static final int NAME_LENGTH = 42;

	/** 第一包：文件名和前2000字节数据 */
	public static byte[] convertUpdateMessage(byte[] data, String fileName, int allPackageNum) {
		// The array starts zeroed, so a name shorter than 42 bytes is padded with no further code:
		// "test.bin" fills 8 bytes and leaves 34 zeros.
		byte[] payload = new byte[NAME_LENGTH + data.length];
		byte[] name = fileName.getBytes(Charset.forName("UTF-8"));
		System.arraycopy(name, 0, payload, 0, Math.min(name.length, NAME_LENGTH));
		System.arraycopy(data, 0, payload, NAME_LENGTH, data.length);
		return frame(1, 0, allPackageNum, payload);
	}

	/** 中间包：第currentPackageNum包的2042字节数据 */
	public static byte[] convertUpdateMessage2(byte[] data, String fileName, int allPackageNum,
			int currentPackageNum) {
		return frame(2, currentPackageNum, allPackageNum, data);
	}

	/** 最后一包 */
	public static byte[] convertUpdateMessage3(byte[] data, String fileName, int allPackageNum,
			int currentPackageNum) {
		return frame(3, currentPackageNum, allPackageNum, data);
	}

	/**
	 * Twelve bytes surround the payload: nine of header, two of CRC and one checksum; a 2042-byte
	 * payload gives a 2054-byte frame.
	 */
	private static byte[] frame(int command, int packet, int allPackageNum, byte[] payload) {
		byte[] frame = new byte[payload.length + 12];
		frame[0] = 0x55;
		frame[1] = (byte) 0xAA;
		frame[2] = (byte) command;
		frame[3] = (byte) packet;
		frame[4] = (byte) (packet >> 8);
		frame[5] = (byte) allPackageNum;
		frame[6] = (byte) (allPackageNum >> 8);
		// Only the low 16 bits of each count are kept: 2042 is 0x07FA and is written FA 07.
		frame[7] = (byte) payload.length;
		frame[8] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, frame, 9, payload.length);
		int end = 9 + payload.length;
		frame[end] = (byte) crc16_1;
		frame[end + 1] = (byte) crc16_2;
		int sum = 0;
		for (int i = 0; i < end + 2; i++) {
			sum += frame[i] & 0xFF;
		}
		frame[end + 2] = (byte) sum;
		return frame;
	}
}
