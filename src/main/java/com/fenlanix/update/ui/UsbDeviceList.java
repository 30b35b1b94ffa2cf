/*
 * Rebuilds both mDevices and the visible rows from UsbManager's current device list on every scan,
 * keeping only the devices that USBPort.isUsbPrinter accepts. onCreate runs the same scan once so
 * that the screen opens already filled. Both lists are cleared and filled together, so a row's
 * position is its index in mDevices.
 */
package com.fenlanix.update.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.printer.sdk.usb.USBPort;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached USB printers (button_scan lists them again); a tap returns the UsbDevice as
 * the extra "device" with RESULT_OK.
 */
public class UsbDeviceList extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ArrayAdapter<String> mDevicesAdapter;
	private List<UsbDevice> mDevices = new ArrayList<UsbDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		mDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_item);
		ListView listView = (ListView) findViewById(R.id.paired_devices);
		listView.setAdapter(mDevicesAdapter);
		listView.setOnItemClickListener(this);
		findViewById(R.id.button_scan).setOnClickListener(this);
		// onClick never reads its view argument, so null serves for this first scan.
		onClick(null);
	}

	@Override
	public void onClick(View v) {
		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Cleared first so that a rescan replaces the list instead of appending duplicates.
		mDevices.clear();
		mDevicesAdapter.clear();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (USBPort.isUsbPrinter(device)) {
				mDevices.add(device);
				// Ids are printed in decimal: vendor 0x1234 and product 0x5678 show as vid: 4660
				// pid: 22136.
				mDevicesAdapter.add(device.getDeviceName() + "\nvid: " + device.getVendorId()
						+ "  pid: " + device.getProductId());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("device", mDevices.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}
}
