/*
 * Drives MainActivity through each connection path with Robolectric: pick an interface, answer the
 * search dialog, complete the chooser screen, hand its result back, and check that the button text
 * turns to disconnect or back to connect. As the tests below show, the negative dialog button
 * leads to a chooser screen, while the positive one tries a connection without it. Shared objects
 * such as main, controller and printer come from Screens. Bluetooth tests first grant permissions
 * and switch the adapter on through bluetoothPrinter.
 */
package com.fenlanix.update.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

public class ConnectionTest extends Screens {
	private static final String BT_ADDRESS = "00:11:22:33:44:55";

	@Test
	public void usbChosenListsPrintersOnlyAndConnects() {
		// Two devices, one printer-class and one mass-storage, and the list must show only the
		// printer; the second argument of addOrUpdateUsbDevice grants permission.
		UsbDevice usbPrinter = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER);
		usbManager().addOrUpdateUsbDevice(usbPrinter, true);
		usbManager().addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_MASS_STORAGE), true);
		selectInterface(1);
		searchDevices(AlertDialog.BUTTON_NEGATIVE);
		UsbDeviceList list = started(UsbDeviceList.class);
		ListView devices = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals(1, devices.getCount());
		devices.performItemClick(null, 0, 0);
		// The result carries the UsbDevice itself, not its name.
		assertEquals(usbPrinter, shadowOf(list).getResultIntent().getParcelableExtra("device"));
		returnResult(list);
		assertEquals(main.getString(R.string.disconnect), buttonText());
	}

	@Test
	public void usbChosenWhileTheScreenTurnsConnects() {
		UsbDevice usbPrinter = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER);
		usbManager().addOrUpdateUsbDevice(usbPrinter, true);
		selectInterface(1);
		searchDevices(AlertDialog.BUTTON_NEGATIVE);
		Bundle state = new Bundle();
		// Saves state and destroys the activity as a configuration change would, so the chooser's
		// result reaches a new instance.
		controller.saveInstanceState(state).pause().stop().destroy();
		// Created again, MainActivity gets the result before it resumes and lays out its spinner.
		main = Robolectric.buildActivity(MainActivity.class).create(state).start().get();
		shadowOf(main).receiveResult(new Intent(main, UsbDeviceList.class), Activity.RESULT_OK,
				new Intent().putExtra("device", usbPrinter));
		idle();
		assertEquals(main.getString(R.string.disconnect), buttonText());
	}

	@Test
	public void usbAutomaticAsksPermissionThenConnects() {
		selectInterface(1);
		searchDevices(AlertDialog.BUTTON_POSITIVE);
		// With no USB printer attached, the automatic path shows this toast instead of connecting.
		assertEquals("无连接", ShadowToast.getTextOfLatestToast());

		UsbDevice usbPrinter = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER);
		// The printer is attached but has no permission, so the automatic path must not connect
		// yet and the button still offers connect.
		usbManager().addOrUpdateUsbDevice(usbPrinter, false);
		searchDevices(AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.connect), buttonText());
		usbManager().addOrUpdateUsbDevice(usbPrinter, true);
		// Permission is granted in the shadow first, then this broadcast reports it, after which
		// the connection completes.
		main.sendBroadcast(new Intent("com.android.usb.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, usbPrinter)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		idle();
		assertEquals(main.getString(R.string.disconnect), buttonText());
	}

	@Test
	public void bluetoothChosenConnectsBondedPrinterUntilItDrops() throws Exception {
		BluetoothDevice device = bluetoothPrinter(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		BluetoothDeviceList list = chooseBluetooth();
		ListView devices = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals(1, devices.getCount());
		devices.performItemClick(null, 0, 0);
		returnResult(list);
		waitForButton(R.string.disconnect);

		// A link drop for the connected device returns the button to connect.
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
		assertEquals(main.getString(R.string.connect), buttonText());
	}

	@Test
	public void bluetoothDisconnectsAfterTheScreenTurns() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				Collections.singleton(bluetoothPrinter(BluetoothDevice.BOND_BONDED)));
		BluetoothDeviceList list = chooseBluetooth();
		((ListView) list.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
		returnResult(list);
		waitForButton(R.string.disconnect);
		// recreate gives a new instance, and the button on it must still close the connection made
		// before.
		main = controller.recreate().get();
		main.findViewById(R.id.btn_search_devices).performClick();
		idle();
		assertFalse(MainActivity.isConnected);
	}

	@Test
	public void bluetoothFoundPrinterIsPairedThenConnected() throws Exception {
		BluetoothDevice device = bluetoothPrinter(BluetoothDevice.BOND_NONE);
		// Lets the shadow's createBond succeed, so pairing the unbonded device can complete.
		shadowOf(device).setCreatedBond(true);
		BluetoothDeviceList list = chooseBluetooth();
		ListView devices = (ListView) list.findViewById(R.id.paired_devices);
		// Nothing is bonded, so the list stays empty until discovery reports the device.
		assertEquals(0, devices.getCount());
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Delivered to BluetoothDeviceList's ACTION_FOUND receiver, which adds the row clicked
		// next.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
		devices.performItemClick(null, 0, 0);
		returnResult(list);
		// Gives MainActivity time to act on the result before checking that it has not connected
		// yet.
		Thread.sleep(300);
		idle();
		assertFalse(MainActivity.isConnected); // pairing comes first
		// The bond-state change is what lets the connection go ahead.
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		waitForButton(R.string.disconnect);
	}

	@Test
	public void bluetoothLastPrinterReconnectsToTheSavedAddress() throws Exception {
		// Grants permissions and switches the adapter on, but no connection has been made yet, so
		// the automatic path shows the first-start toast.
		bluetoothPrinter(BluetoothDevice.BOND_BONDED);
		selectInterface(0);
		searchDevices(AlertDialog.BUTTON_POSITIVE);
		answerEnableBluetooth();
		assertEquals("您是第一次启动程序，请选择重新搜索连接！", ShadowToast.getTextOfLatestToast());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS)));
		BluetoothDeviceList list = chooseBluetooth();
		((ListView) list.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
		returnResult(list);
		waitForButton(R.string.disconnect);
		// Disconnects, so the automatic attempt below starts from a closed connection.
		main.findViewById(R.id.btn_search_devices).performClick();
		waitForButton(R.string.connect);
		ShadowBluetoothDevice.reset(); // Robolectric keeps one socket a run; a device opens a new one

		// The positive button now reconnects to BT_ADDRESS without the chooser.
		searchDevices(AlertDialog.BUTTON_POSITIVE);
		answerEnableBluetooth();
		waitForButton(R.string.disconnect);
	}

	@Test
	public void networkRefusesAnEmptyFieldAndConnectsToThePrinter() throws Exception {
		selectInterface(2);
		searchDevices(AlertDialog.BUTTON_NEGATIVE);
		IpEditActivity ipEdit = started(IpEditActivity.class);
		// ip_edit_3 is left empty, so IpEditActivity refuses the input and stays open.
		type(ipEdit, R.id.ip_edit_1, "127");
		type(ipEdit, R.id.ip_edit_2, "0");
		type(ipEdit, R.id.ip_edit_4, "1");
		ipEdit.findViewById(R.id.connect).performClick();
		assertEquals("请输入完整的IP地址", ShadowToast.getTextOfLatestToast());
		assertFalse(ipEdit.isFinishing());

		shadowOf(main).getNextStartedActivityForResult(); // the refused screen is left
		connectOverNetwork();
	}

	@Test
	public void serialScreenReturnsDeviceAndBaudrateAndConnects() throws Exception {
		selectInterface(3);
		searchDevices(AlertDialog.BUTTON_NEGATIVE);
		SerialDeviceList serial = started(SerialDeviceList.class);
		((ListView) serial.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		Intent result = shadowOf(serial).getResultIntent();
		// Item 0 comes from the host's real /dev, so this expects at least one tty entry there;
		// the default baud rate is 9600.
		assertTrue(result.getStringExtra("path").startsWith("/dev/tty"));
		assertEquals("9600", result.getStringExtra("baudrate"));

		// An ordinary temporary file is returned as the path, and the connection to it must
		// succeed.
		File device = File.createTempFile("ttyS", null);
		device.deleteOnExit();
		shadowOf(main).receiveResult(new Intent(main, SerialDeviceList.class), Activity.RESULT_OK,
				new Intent().putExtra("path", device.getPath()).putExtra("baudrate", "9600"));
		idle();
		assertEquals(main.getString(R.string.disconnect), buttonText());
	}

	@Test
	public void connectedButtonDisconnects() throws Exception {
		connectOverNetwork();
		// Clicking the button while connected disconnects and clears the static flag.
		main.findViewById(R.id.btn_search_devices).performClick();
		idle();
		assertEquals(main.getString(R.string.connect), buttonText());
		assertFalse(MainActivity.isConnected);
	}

	private org.robolectric.shadows.ShadowUsbManager usbManager() {
		return shadowOf((UsbManager) main.getSystemService(Context.USB_SERVICE));
	}

	/**
	 * Builds one interface of the given class, with a bulk OUT endpoint 0x01 and a bulk IN
	 * endpoint 0x81 (the high bit marks IN). The tests' devices differ only in name and class.
	 */
	private static UsbDevice usbDevice(String name, int interfaceClass) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		// Vendor 0x1234 and product 0x5678; the serial number comes from the reader stub.
		return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "maker", "printer", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}

	private BluetoothDevice bluetoothPrinter(int bondState) {
		// Grants the runtime permissions that the Bluetooth calls need and switches the adapter
		// on; the device is not added to the bonded set, and callers do that themselves when
		// needed.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS);
		shadowOf(device).setName("BT printer");
		shadowOf(device).setBondState(bondState);
		return device;
	}

	/** Answers the request to switch Bluetooth on. */
	private void answerEnableBluetooth() {
		// The enable request must be the next activity started for a result; answering RESULT_OK
		// lets MainActivity go on as if the user agreed.
		Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
		idle();
	}

	/** Bluetooth interface, str_resel, Bluetooth switched on: the device list. */
	private BluetoothDeviceList chooseBluetooth() {
		selectInterface(0);
		searchDevices(AlertDialog.BUTTON_NEGATIVE);
		answerEnableBluetooth();
		return started(BluetoothDeviceList.class);
	}
}
