/*
 * Checks the firmware update over a network connection: clicking bt_update sends frames to the
 * printer object, whose frames and firmware fields the tests compare, and every run ends with
 * either the upgrade_ok or the upgrade_fail toast. crcAndFrameLayout checks UpdateMessage and
 * crctest directly with worked numbers.
 */
package com.fenlanix.update.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.fenlanix.update.utils.UpdateMessage;
import com.fenlanix.update.utils.crctest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import printer.PrinterStandIn;

public class FirmwareUpdateTest extends Screens {
	@Test
	public void updateSendsTestBinInFiveFramesAndSucceeds() throws Exception {
		connectOverNetwork();
		// With no file chosen, the asset test.bin is sent, and the progress dialog ends at 100.
		assertEquals(main.getString(R.string.upgrade_ok), update());
		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		assertEquals(5, printer.frames);
		ByteArrayOutputStream asset = new ByteArrayOutputStream();
		InputStream in = main.getAssets().open("test.bin");
		for (int c = in.read(); c != -1; c = in.read()) {
			asset.write(c);
		}
		assertArrayEquals(asset.toByteArray(), printer.firmware.toByteArray());
	}

	@Test
	public void updateSendsTheChosenFirmwareFile() throws Exception {
		connectOverNetwork();
		byte[] data = new byte[6000];
		Arrays.fill(data, (byte) 0x5A);
		choose(data);
		assertEquals(main.getString(R.string.upgrade_ok), update());
		assertArrayEquals(data, printer.firmware.toByteArray());
	}

	@Test
	public void firmwareFileShorterThanTheFirstPacketFailsTheUpdate() throws Exception {
		connectOverNetwork();
		// 100 bytes are fewer than the 2000 data bytes of the first packet, so the update fails.
		choose(new byte[100]);
		assertEquals(main.getString(R.string.upgrade_fail), update());
	}

	@Test
	public void printerRejectingTheLastFrameFailsTheUpdate() throws Exception {
		// This printer reports a CRC that never matches, so the check after the last frame fails.
		printer = new PrinterStandIn(9100) {
			@Override
			protected int crc(byte[] data) {
				return -1; // the flash does not hold what was sent
			}
		}.start();
		connectOverNetwork();
		assertEquals(main.getString(R.string.upgrade_fail), update());
	}

	@Test
	public void updateWithoutPrinterSaysSo() {
		main.findViewById(R.id.bt_update).performClick();
		assertEquals("打印机未连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void crcAndFrameLayout() {
		// Only the first 9 of the 12 bytes are covered.
		assertEquals(0x31C3, crctest.crc16("123456789xyz".getBytes(Charset.forName("US-ASCII")), 9));
		UpdateMessage.crc16_1 = 0x34;
		UpdateMessage.crc16_2 = 0x12;
		byte[] data = new byte[2000];
		Arrays.fill(data, (byte) 7);
		byte[] first = UpdateMessage.convertUpdateMessage(data, "test.bin", 5);
		// 42 name bytes plus 2000 data bytes, plus 12 bytes of framing.
		assertEquals(2054, first.length);
		assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, 1, 0, 0, 5, 0, (byte) 0xFA, 0x07, 't' },
				Arrays.copyOf(first, 10));
		// "test.bin" is 8 bytes, so payload byte 8 is the first padding zero and payload byte 42
		// is the first data byte.
		assertEquals(0, first[9 + 8]); // the name is padded to 42 bytes
		assertEquals(7, first[9 + 42]);
		// The payload ends at 9 + 2042 = 2051, so the two CRC bytes sit at 2051 and 2052 and the
		// checksum at 2053.
		assertEquals(0x34, first[2051]);
		assertEquals(0x12, first[2052]);
		int sum = 0;
		for (int i = 0; i < 2053; i++) {
			sum += first[i] & 0xFF;
		}
		assertEquals((byte) sum, first[2053]);

		byte[] middle = UpdateMessage.convertUpdateMessage2(new byte[2042], "test.bin", 300, 258);
		assertEquals(2054, middle.length);
		// Packet 258 is 0x0102 and 300 is 0x012C, written low byte first as 2 1 and 44 1.
		assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, 2, 2, 1, 44, 1, (byte) 0xFA, 0x07 },
				Arrays.copyOf(middle, 9));
		byte[] last = UpdateMessage.convertUpdateMessage3(new byte[1874], "test.bin", 5, 4);
		assertEquals(1874 + 12, last.length);
		// 1874 is 0x0752, written 0x52 0x07.
		assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, 3, 4, 0, 5, 0, 0x52, 0x07 },
				Arrays.copyOf(last, 9));
	}

	/** Chooses a firmware file that holds data, as ItemBinActivity returns it. */
	private void choose(byte[] data) throws IOException {
		// Writes the data to a temporary file and delivers its path as data_return, the extra that
		// MainActivityTest shows ItemBinActivity returning.
		File chosen = File.createTempFile("firmware", ".bin");
		chosen.deleteOnExit();
		Files.write(chosen.toPath(), data);
		main.findViewById(R.id.bt_select).performClick();
		shadowOf(main).receiveResult(new Intent(main, ItemBinActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("data_return", chosen.getPath()));
	}

	/** Clicks bt_update and waits for its closing toast. */
	private String update() throws InterruptedException {
		main.findViewById(R.id.bt_update).performClick();
		String ok = main.getString(R.string.upgrade_ok);
		String fail = main.getString(R.string.upgrade_fail);
		// Polls until the latest toast is one of the two closing messages.
		waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()) || fail.equals(ShadowToast.getTextOfLatestToast()));
		return ShadowToast.getTextOfLatestToast();
	}
}
