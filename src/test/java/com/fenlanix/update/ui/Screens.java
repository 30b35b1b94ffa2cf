/*
 * Base for Robolectric tests that start MainActivity fresh, with its static printer fields
 * cleared, and drive it through its views and dialogs. Screens that MainActivity starts for a
 * result are handled in order: started takes the request intent and keeps it, and returnResult
 * hands that same intent back with the screen's result. Connection work runs on real threads, so
 * waitFor keeps running the main looper until a condition on the UI holds. After each test, the
 * app's printer connection and any PrinterStandIn server are closed. connectOverNetwork chains
 * these steps into the whole network connect path.
 */
package com.fenlanix.update.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import printer.PrinterStandIn;

/** Starts MainActivity as the launcher does and drives its screens the way a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;
	protected PrinterStandIn printer;
	/**
	 * Set by started and read by returnResult, so a returnResult call must follow the started call
	 * for the same screen.
	 */
	private Intent request;

	@Before
	public void startMain() {
		// The printer and its state are static in MainActivity, so they outlive a test.
		MainActivity.isConnected = false;
		MainActivity.myPrinter = null;
		// setup() takes the activity through create, start and resume, so its views exist and can
		// be clicked.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void closePrinter() throws IOException {
		// The field is static, so a connection left open here would still be there for the next
		// test.
		if (MainActivity.myPrinter != null) {
			MainActivity.myPrinter.closeConnection();
		}
		// Only set when connectOverNetwork started a server or a test assigned its own.
		if (printer != null) {
			printer.close();
		}
	}

	/** Runs the main looper until cond holds, while worker threads go on. */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// The deadline is checked before each poll, so a condition that never holds fails with
		// "timed out" after about 20 s, and one that already holds returns without idling.
		for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Work that other threads post to the main looper, such as handler messages, runs only
			// when idle is called here.
			idle();
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * type is a position in the spinner; connectOverNetwork uses 2 for the network interface.
	 */
	protected void selectInterface(int type) {
		((Spinner) main.findViewById(R.id.spinner_interface_type)).setSelection(type);
		idle();
	}

	/** Clicks btn_search_devices and answers its dialog: BUTTON_POSITIVE yesconn, BUTTON_NEGATIVE str_resel. */
	protected void searchDevices(int answer) {
		main.findViewById(R.id.btn_search_devices).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		idle();
	}

	/** The screen that MainActivity started for a result, shown. */
	protected <T extends Activity> T started(Class<T> type) {
		// The call removes the intent from the shadow's queue, so each started screen is taken
		// once. It is kept in request for returnResult.
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		// Fails if MainActivity started some other screen.
		assertEquals(type.getName(), request.getComponent().getClassName());
		// The screen is built with the same intent, so it sees the extras that MainActivity sent.
		return Robolectric.buildActivity(type, request).setup().get();
	}

	/** Hands the result that the started screen set back to MainActivity. */
	protected void returnResult(Activity screen) {
		// receiveResult looks up the request code that MainActivity used for this intent, so it
		// must be the intent from the matching started call.
		shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	protected String buttonText() {
		return ((Button) main.findViewById(R.id.btn_search_devices)).getText().toString();
	}

	protected void waitForButton(int text) throws InterruptedException {
		waitFor(() -> buttonText().equals(main.getString(text)));
	}

	protected static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Network interface, the IP screen with 127.0.0.1, to the printer stand-in (started here unless a test has one). */
	protected void connectOverNetwork() throws IOException, InterruptedException {
		if (printer == null) {
			// The server must be listening before the connect click; start() runs it on its own
			// thread, so this thread goes on.
			printer = new PrinterStandIn(9100).start();
		}
		selectInterface(2);
		// Answering with BUTTON_NEGATIVE must lead MainActivity to start IpEditActivity, or the
		// next line fails.
		searchDevices(android.app.AlertDialog.BUTTON_NEGATIVE);
		IpEditActivity ipEdit = started(IpEditActivity.class);
		type(ipEdit, R.id.ip_edit_1, "127");
		type(ipEdit, R.id.ip_edit_2, "0");
		type(ipEdit, R.id.ip_edit_3, "0");
		type(ipEdit, R.id.ip_edit_4, "1");
		ipEdit.findViewById(R.id.connect).performClick();
		returnResult(ipEdit);
		// The connection is made off the main thread, so this waits until the button reads
		// R.string.disconnect.
		waitForButton(R.string.disconnect);
	}
}
