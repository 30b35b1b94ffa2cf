/*
 * Checks MainActivity's start screen and the firmware file chooser against external storage set up
 * through ShadowEnvironment.
 */
package com.fenlanix.update.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends Screens {
	@Test
	public void startShowsTheFiveInterfacesAndTheConnectButton() {
		Spinner spinner = (Spinner) main.findViewById(R.id.spinner_interface_type);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			items.add(spinner.getItemAtPosition(i).toString());
		}
		assertEquals(Arrays.asList("蓝牙", "USB", "网络", "串口", "WIFI"), items);
		assertEquals(main.getString(R.string.connect), buttonText());
	}

	@Test
	public void chooseFirmwareFileListsOnlyBinFilesAndShowsTheChosenOne() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		// Puts a .bin in a subdirectory and a .txt beside the files: the chooser must list both
		// .bin files by name and skip the text file.
		File chosen = new File(root, "sub/b.bin");
		chosen.getParentFile().mkdirs();
		for (File f : new File[] { new File(root, "a.bin"), chosen, new File(root, "notes.txt") }) {
			f.createNewFile();
		}
		main.findViewById(R.id.bt_select).performClick();
		ItemBinActivity chooser = started(ItemBinActivity.class);
		ListView list = (ListView) chooser.findViewById(R.id.listView);
		// The listing fills in asynchronously; after the count reaches 2, the short sleep and idle
		// let any late update land before the names are read.
		waitFor(() -> list.getCount() == 2);
		Thread.sleep(300);
		idle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(list.getItemAtPosition(i).toString());
		}
		List<String> sorted = new ArrayList<String>(names);
		// A sorted copy, because the listing order is not fixed; the click below still uses the
		// unsorted position.
		Collections.sort(sorted);
		assertEquals(Arrays.asList("a.bin", "b.bin"), sorted);

		list.performItemClick(null, names.indexOf("b.bin"), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The result is the absolute path, while the list shows only the name.
		assertEquals(chosen.getAbsolutePath(), shadowOf(chooser).getResultIntent().getStringExtra("data_return"));
		returnResult(chooser);
		// MainActivity then shows the chosen file's name in tv_version.
		assertEquals("本地固件版本：b.bin", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
	}

	@Test
	public void chooseFirmwareFileWithoutCardSaysSo() throws Exception {
		// With storage removed, the chooser still starts and reports the missing card with a
		// toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main.findViewById(R.id.bt_select).performClick();
		started(ItemBinActivity.class);
		waitFor(() -> "SD卡不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
