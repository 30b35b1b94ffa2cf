/*
 * Fills one list from the adapter's bonded devices at creation, then appends each device that an
 * ACTION_FOUND broadcast carries once button_scan has started discovery. mDevices and the list
 * adapter grow together only through addDevice, so a row's position is also its index in mDevices,
 * and onItemClick uses that index to pick the device. The receiver lives from onCreate to
 * onDestroy, and onDestroy also stops any discovery still running.
 */
package com.fenlanix.update.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded Bluetooth devices and, after button_scan, the devices that discovery finds. A
 * tap returns the device's address and name with RESULT_OK; MainActivity pairs an unbonded one.
 */
public class BluetoothDeviceList extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesAdapter;
	/**
	 * Kept in step with mDevicesAdapter: entry i is the device behind row i.
	 */
	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_item);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(mDevicesAdapter);
		pairedList.setOnItemClickListener(this);
		findViewById(R.id.button_scan).setOnClickListener(this);
		// Registered here and unregistered only in onDestroy; found devices arrive only after
		// button_scan starts discovery.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			addDevice(device);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	// 扫描新设备
	@Override
	public void onClick(View v) {
		mBtAdapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device) {
		// BluetoothDevice compares by address, so a bonded device that discovery reports again is
		// not listed twice; the row shows the name and the address on two lines.
		if (!mDevices.contains(device)) {
			mDevices.add(device);
			mDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stopped first so that discovery does not keep running once the chooser closes.
		mBtAdapter.cancelDiscovery();
		BluetoothDevice device = mDevices.get(position);
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
		setResult(RESULT_OK, intent);
		finish();
	}
}
