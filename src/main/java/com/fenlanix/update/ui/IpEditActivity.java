/*
 * Reads the four fields in order, trims each one and joins them with dots; any empty field shows a
 * toast and leaves the screen open without a result.
 */
package com.fenlanix.update.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Takes a network printer's IPv4 address in four fields and returns it as "ip_address" with
 * RESULT_OK.
 */
public class IpEditActivity extends Activity implements View.OnClickListener {
	/**
	 * The order of these ids is the order of the address parts.
	 */
	private static final int[] FIELDS = { R.id.ip_edit_1, R.id.ip_edit_2, R.id.ip_edit_3,
			R.id.ip_edit_4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ip_edit);
		findViewById(R.id.connect).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		StringBuilder ip = new StringBuilder();
		for (int field : FIELDS) {
			String part = ((EditText) findViewById(field)).getText().toString().trim();
			if (part.length() == 0) {
				Toast.makeText(this, "请输入完整的IP地址", Toast.LENGTH_SHORT).show();
				return;
			}
			// The dot goes before every part but the first: 127, 0, 0 and 1 give 127.0.0.1.
			ip.append(ip.length() == 0 ? "" : ".").append(part);
		}
		Intent intent = new Intent();
		intent.putExtra("ip_address", ip.toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
