/*
 * Builds its list once, in onCreate, from the entries under /dev whose names start with tty,
 * sorted as strings. The list adapter wraps mPaths itself, so a tapped position indexes mPaths
 * directly. The baud rate is read from the spinner only at the tap, so the value selected at that
 * moment is the one returned.
 */
package com.fenlanix.update.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the serial device files /dev/tty* with a baud rate spinner; a tap returns the file as
 * "path" and the baud rate as "baudrate" (a String) with RESULT_OK.
 */
public class SerialDeviceList extends Activity implements AdapterView.OnItemClickListener {
	private List<String> mPaths = new ArrayList<String>();
	private Spinner mBaudrateSpin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list_serial);
		mBaudrateSpin = (Spinner) findViewById(R.id.BaudrateSpin);
		ArrayAdapter<CharSequence> baudrateAdapter = ArrayAdapter.createFromResource(this,
				R.array.spingarr, android.R.layout.simple_spinner_item);
		baudrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mBaudrateSpin.setAdapter(baudrateAdapter);
		File[] files = new File("/dev").listFiles();
		// listFiles returns null when /dev cannot be read; the empty array then leaves the list
		// empty rather than throwing.
		for (File f : files == null ? new File[0] : files) {
			if (f.getName().startsWith("tty")) {
				mPaths.add(f.getAbsolutePath());
			}
		}
		// String order, so /dev/tty10 comes before /dev/tty2.
		Collections.sort(mPaths);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.device_item, mPaths));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("path", mPaths.get(position));
		// Sent as the item's text, for example "9600", not as a number.
		intent.putExtra("baudrate", mBaudrateSpin.getSelectedItem().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
