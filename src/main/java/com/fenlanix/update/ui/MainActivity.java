/*
 * Connects to a printer over Bluetooth, USB, network or serial port, then sends it a firmware file
 * as a chain of packets, each of which must be acknowledged. The spinner picks the interface. The
 * search button either reconnects (to the saved Bluetooth address or the first USB printer) or
 * opens a chooser screen, and onActivityResult turns the chooser's result into a PrinterInstance.
 * Connection events and upgrade results reach mHandler on the main thread as message codes, and
 * mHandler updates isConnected, the button label and both dialogs. The upgrade runs writeData on a
 * worker thread, which sends a 2000-byte first packet and then 2042-byte packets, calling
 * isResponse after each. Connection state lives in static fields (myPrinter, isConnected,
 * devicesAddress, the receiver flag) that outlive the activity instance.
 */
package com.fenlanix.update.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.printer.sdk.PrinterInstance;
import com.printer.sdk.usb.USBPort;
import com.printer.sdk.utils.XLog;
import com.fenlanix.update.utils.GlobalContants;
import com.fenlanix.update.utils.PrefUtils;
import com.fenlanix.update.utils.UpdateMessage;
import com.fenlanix.update.utils.XTUtils;
import com.fenlanix.update.utils.crctest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends Activity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Action of the PendingIntent that requestPermission broadcasts back; mUsbReceiver is
	 * registered for this action just before each permission request and matches on it.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
	private static final String ACTION_UPDATE_CHARACTERS_CANCLE = "canclUpdateCharacters";

	public static final int CONNECT_DEVICE = 1;

	public static final int ENABLE_BT = 3;

	private String TAG = "MainActivity";

	/**
	 * The current target as text, depending on interfaceType: a Bluetooth MAC, a "vid: .. pid: .."
	 * string for USB, an IP address or a serial device path. For Bluetooth it is saved under
	 * "deviceAddress" when message 101 is handled.
	 */
	private static String devicesAddress;

	/**
	 * Set by connectThread and by the handler's 101 to 104 cases. onClick uses it to choose
	 * between connecting and closing, and myReceiver acts on a disconnect only while it is true.
	 */
	public static boolean isConnected = false;

	/**
	 * Chosen by requestBluetooth and read when the ENABLE_BT result arrives: 0 reconnects to the
	 * saved address, 1 opens the device list and 2 does nothing.
	 */
	public static int connectMains = 0;

	/**
	 * Guards unregisterReceiver(myReceiver), because unregistering a receiver that is not
	 * registered throws IllegalArgumentException. It outlives the instance: onDestroy unregisters
	 * the receiver and init registers the new instance's again.
	 */
	private static boolean hasRegDisconnectReceiver = false;// 标记是否已经注册蓝牙连接
	// 断开的广播。true注册了，false没有注册

	private ProgressDialog dialog;

	/**
	 * The printer every path shares: the connect paths create it, the disconnect branch of onClick
	 * and myReceiver close it and set it to null, and bt_update refuses to start while it is null.
	 */
	public static PrinterInstance myPrinter;

	private static Button btn_search_devices;

	private Context mContext;

	private ArrayAdapter<CharSequence> printType_adapter;

	private BluetoothAdapter mBtAdapter;

	/**
	 * Bluetooth device in use; boundDeviceReceiver and myReceiver compare each broadcast's device
	 * against it.
	 */
	private static BluetoothDevice mDevice;
	
	/**
	 * USB device being connected; mUsbReceiver opens the connection only if the permission
	 * broadcast names this device.
	 */
	private static UsbDevice mUSBDevice;

	public static String devicesName = "未知设备";// 当前连接的设备名称

	private Spinner spinner_interface_type;// 打印机连接类型

	private IntentFilter bluDisconnectFilter; // 蓝牙断开连接的filter

	private TextView tv_version;// 显示当前固件文件名
	private Button bt_update;// 升级操作
	private Button bt_test;// 进行测试
	private Button bt_select;// 选择升级文件

	/** 点击搜索设备时 获取的 具有打印功能的USB设备列表 */
	private List<UsbDevice> deviceList;

	private ProgressDialog updateDialog;// 升级时的进度条

	/**
	 * Mirrors the spinner position, which is also saved under "interfacetype" and read back when
	 * the activity is created again, as a result can arrive before the spinner reports its restored
	 * position; onActivityResult branches on it, and 2 and 4 take the same network path.
	 */
	private int interfaceType = 0; // 0:蓝牙 1:USB 2:网络 3:串口 4:网络

	private String path = null;// 文件路径名称
	/**
	 * Set from the file picker result; while it is null, writeData sends the bundled test.bin
	 * asset instead.
	 */
	private String updatePath = null;
	private String fileName = null;// 升级文件名称

	private static final int SCANNING_REQUEST_CODE = 2;

	/**
	 * Logs the first idxEnd bytes as unpadded lowercase hex, each followed by a space, e.g. {0x05,
	 * 0xAA} gives "5 aa ". A zero or negative idxEnd logs an empty list, and an idxEnd past the
	 * array's end throws.
	 */
	public static void printBytes1(byte[] bytes, int idxEnd) {
		String str = "";
		for (int i = 0; i < idxEnd; i++) {
			str += Integer.toHexString(bytes[i] & 0xff) + " ";
		}

		XLog.i("MainActivity", "bytes:[" + str + "]");
	}

	/**
	 * Same format, covering the bytes from idxBegin to the end of the array.
	 */
	public static void printBytes2(byte[] bytes, int idxBegin) {
		String str = "";
		for (int i = idxBegin; i < bytes.length; i++) {
			str += Integer.toHexString(bytes[i] & 0xff) + " ";
		}

		XLog.i("MainActivity", "bytes:[" + str + "]");
	}

	/**
	 * Same format over the whole array.
	 */
	public static void printBytes(byte[] bytes) {
		String str = "";
		for (int i = 0; i < bytes.length; i++) {
			str += Integer.toHexString(bytes[i] & 0xff) + " ";
		}

		XLog.i("MainActivity", "bytes:[" + str + "]");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
	}

	private void init() {
		mContext = this;
		interfaceType = PrefUtils.getInt(mContext, "interfacetype", 0);
		tv_version = (TextView) findViewById(R.id.tv_version);
		bt_update = (Button) findViewById(R.id.bt_update);
		bt_update.setOnClickListener(this);
		bt_test = (Button) findViewById(R.id.bt_test);
		bt_test.setOnClickListener(this);
		bt_test.setVisibility(View.INVISIBLE);// 将测试按钮隐藏起来
		bt_select = (Button) findViewById(R.id.bt_select);
		bt_select.setOnClickListener(this);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Connect-progress dialog: connect2BlueToothdevice and the bond receiver show it, and
		// mHandler dismisses it after handling any message.
		dialog = new ProgressDialog(mContext);

		spinner_interface_type = (Spinner) findViewById(R.id.spinner_interface_type);
		spinner_interface_type.setAdapter(printType_adapter);
		spinner_interface_type.setOnItemSelectedListener(this);
		printType_adapter = ArrayAdapter.createFromResource(this,
				R.array.interface_type, android.R.layout.simple_spinner_item);
		printType_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_interface_type.setAdapter(printType_adapter);
		btn_search_devices = (Button) findViewById(R.id.btn_search_devices);
		btn_search_devices.setOnClickListener(this);
		if (hasRegDisconnectReceiver) {
			mContext.registerReceiver(myReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (hasRegDisconnectReceiver) {
			mContext.unregisterReceiver(myReceiver);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the same 0 to 4 interface list that onClick and onActivityResult
		// branch on.
		if (parent == spinner_interface_type) {
			// 通过PrefUtils存入一个interfacetype int值
			PrefUtils.setInt(mContext, "interfacetype", position);

			interfaceType = position;
			Log.i(TAG, "position:" + position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		if (v == btn_search_devices) {
			XLog.i(TAG, "HW at SettingActivity onClick() isConnected:"
					+ isConnected);
			// Not connected: offer to connect to the last Bluetooth printer or the first USB
			// printer found, or to choose one on the screen of the selected interface.
			if (isConnected == false) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.str_message)
						.setMessage(R.string.str_connlast)
						.setPositiveButton(R.string.yesconn,
								new DialogInterface.OnClickListener() {
									@SuppressLint("InlinedApi")
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// Bluetooth goes through the enable request first;
										// connectMains 0 makes the ENABLE_BT result reconnect to
										// the saved address.
										if (interfaceType == 0) {
											requestBluetooth(0);
											return;
										}
										// Every interface other than Bluetooth, network and serial
										// included, takes the USB auto-connect path here.
										UsbManager mUsbManager  = (UsbManager) getSystemService(Context.USB_SERVICE);
										usbAutoConn(mUsbManager);
									}
								})
						
						.setNegativeButton(R.string.str_resel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int i) {
										XLog.i(TAG, "hw at SettingActivity.java DialogInterface.OnClickListener() isConnected:"+ isConnected);
										if (interfaceType == 0) {
											requestBluetooth(1);
											return;
										}
										// Indexed by interfaceType. Slot 0 is never read because
										// Bluetooth returned above, and 2 and 4 both open the IP
										// entry screen. The chosen target comes back through
										// onActivityResult under CONNECT_DEVICE.
										Class<?>[] lists = { null, UsbDeviceList.class, IpEditActivity.class,
												SerialDeviceList.class, IpEditActivity.class };
										Intent serverIntent = new Intent(mContext, lists[interfaceType]);
										startActivityForResult(serverIntent,
													CONNECT_DEVICE);
									}
						}).show();

			} else {
				// A close happens only while a printer object exists. For Bluetooth the disconnect
				// receiver is also unregistered, so later ACL broadcasts are no longer received.
				if (myPrinter != null) {
					myPrinter.closeConnection();
					myPrinter = null;
					XLog.i(TAG, "hw at SettingActivity.java  onClick()  mPrinter:"+ myPrinter);
					if (interfaceType == 0 && hasRegDisconnectReceiver == true) {
						mContext.unregisterReceiver(myReceiver);
						hasRegDisconnectReceiver = false;
					}
				}
			}
		}
		if (v == bt_select) {
			Intent serverIntent = new Intent(mContext, ItemBinActivity.class);
			// Request code 101 is handled in onActivityResult, which stores the chosen path in
			// updatePath and its name in fileName.
			startActivityForResult(serverIntent, 101);
		}
		if (v == bt_update) {
			if (myPrinter == null) {
				XLog.i(TAG, "tk at mainactivity.java oncli()######0");
				Toast.makeText(mContext, "打印机未连接", Toast.LENGTH_SHORT).show();
			} else {

				// writeData sleeps and polls the printer for seconds, so it runs off the main
				// thread. Its return value travels as arg1 of message 200, where 0 shows success
				// and any other value shows failure.
				new Thread() {
					public void run() {
						int n = writeData();
						XLog.i(TAG, "tk at mainactivity.java oncli()###### n:"
								+ n);
						mHandler.obtainMessage(200, n, 0).sendToTarget();
					}
				}.start();
			}
		}
		if (v == bt_test) {
			XLog.i(TAG, "tk at mainactivity.java oncli()---- start");
		}
	}

	/**
	 * Bluetooth is switched on first; ENABLE_BT then reconnects to the saved printer (connectMains
	 * 0) or opens BluetoothDeviceList (1).
	 */
	private void requestBluetooth(int mains) {
		connectMains = mains;
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BT);
	}

	/**
	 * Runs the blocking openConnection off the main thread and stores its result straight in
	 * isConnected; the connect dialog closes when mHandler next handles a message.
	 */
	private class connectThread extends Thread {
		@Override      
		public void run() { 
			if (myPrinter != null) {
				isConnected = myPrinter.openConnection(); // 关键处
			}
		}
	};

	/**
	 * Shows the upgrade dialog and waits 500 ms. Because ret is fixed at 1, only the case 1 path
	 * runs; it posts a runnable that calls writeData on the main thread, and it also calls
	 * writeData here.
	 */
	private void updatefile() throws InterruptedException {
		XLog.i(TAG, "tk at mainactivity.java undatefile() start");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateDialog = new ProgressDialog(mContext);
				updateDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				updateDialog.setTitle("Updating");
				updateDialog.setMax(100);
				updateDialog.setProgress(1);
				updateDialog.setMessage("Preparing data...");
				updateDialog.setCancelable(false);// 设置进度条是否可以按退回键取消
				updateDialog.show();
			}
		});
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int ret = 1;
		switch (ret) {
		case 0:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "进入升级模式失败", Toast.LENGTH_SHORT)
							.show();
					XLog.i(TAG, "tk at mainactivity.java undatefile() 进入升级模式失败");
					mHandler.obtainMessage(200).sendToTarget();
				}
			});
			break;
		case 1: {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "进入升级模式成功", Toast.LENGTH_SHORT)
							.show();
					XLog.i(TAG, "tk at mainactivity.java undatefile() 进入升级模式成功");
					if (true) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "准备发送数据",
										Toast.LENGTH_SHORT).show();
							}
						});
						int n = writeData();
						switch (n) {
						case -1:
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(mContext, "读书据失败",
											Toast.LENGTH_SHORT).show();
									mHandler.obtainMessage(0).sendToTarget();
								}
							});

							break;
						case 0:
							mHandler.obtainMessage(0).sendToTarget();
							break;

						case -2:
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(mContext, "写数据失败",
											Toast.LENGTH_SHORT).show();
									mHandler.obtainMessage(0).sendToTarget();
								}
							});
							break;

						default:
							break;
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "握手失败",
										Toast.LENGTH_SHORT).show();
								mHandler.obtainMessage(0).sendToTarget();
							}
						});
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();

					}
					mHandler.obtainMessage(201).sendToTarget();
				}
			});
			writeData();

		}

			break;

		default:
			break;
		}
	}

	/**
	 * 固件升级
	 */
	private int writeData() {
		// Sends the file chosen with bt_select (updatePath), or else the test.bin asset, as a framed
		// packet sequence and waits for an acknowledgement after each packet.
		// Returns 0 once the last packet is acknowledged and -1 when an acknowledgement is missing
		// or refused. It stays -3 when the last-packet branch never runs.
		XLog.i(TAG, "tk at Mainactivity.java writeData() start()");
		int currentPackageNum = 0;
		byte[] fileBytes = null;
		// 读文件到byte[]
		int countBytes = 0;
		int fileLength = 0;
		InputStream in = null;
		byte[] byteWrite1 = new byte[2000];
		byte[] byteWrite2;
		int result = -3;
		// The disconnect receiver nulls myPrinter on the main thread, so this thread keeps its own.
		PrinterInstance printer = myPrinter;
		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateDialog = new ProgressDialog(mContext);
					updateDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					updateDialog.setTitle("Updating");
					updateDialog.setMax(100);
					updateDialog.setProgress(1);
					updateDialog.setMessage("Preparing data...");
					updateDialog.setCancelable(false);// 设置进度条是否可以按退回键取消
					updateDialog.show();

				}
			});
			XLog.i(TAG, "TK AT mainactivity.java writeData()  updatePath="
					+ updatePath);
			// Without a picked file the asset is sent and fileName is set to match, because
			// fileName is passed to every packet builder.
			if (updatePath != null) {
				in = new FileInputStream(updatePath);
			} else {
				in = getAssets().open("test.bin");
				fileName = "test.bin";
			}
			// available() is taken as the whole length and sizes fileBytes. If opening fails, the
			// exception is only logged and fileLength stays 0, so the length check further down
			// returns -1.
			fileLength = in.available();// 取出文件总字节数
			XLog.i(TAG, "fileLength：" + fileLength);
		} catch (Exception e1) {
			XLog.i(TAG, "TK AT mainactivity.java writeData() 467 异常信息"
					+ e1.getMessage());
			e1.printStackTrace();
		}
		try {
			fileBytes = new byte[fileLength];
			int i = 0;
			while (true) {
				int c = in.read();
				if (c == -1)
					break;
				fileBytes[i++] = (byte) c;
			}
			in.close();
			// The CRC covers the whole file and is split into a low byte (% 256) and a high byte
			// (/ 256) in UpdateMessage's static fields; a checksum of 4660 (0x1234) gives 0x34 and
			// 0x12.
			int crcAllMessage = crctest.crc16(fileBytes, fileBytes.length);
			UpdateMessage.crc16_1 = crcAllMessage % 256;
			UpdateMessage.crc16_2 = crcAllMessage / 256;

			XLog.i(TAG,
					"pm at Mainactivity.java writeData() crcAllMessage="
							+ crcAllMessage
							+ ",UpdateMessage.crc16_1="
							+ Integer.toHexString(UpdateMessage.crc16_1 & 0xFF)
							+ ",UpdateMessage.crc16_2="
							+ Integer.toHexString(UpdateMessage.crc16_2 & 0xFF));

		} catch (Exception e2) {
			XLog.i(TAG, "tk at Mainactivity.java writeData() 异常信息1：" + e2.getMessage());
			e2.printStackTrace();
		}

		int allPackageNum = 0;
		int duBao = 0;

		// Counts packets: the first holds 2000 bytes and each later full one 2042, plus one for
		// the first packet and one for the remainder. For 10000 bytes, 8000 / 2042 is 3, so there
		// are 5 packets.
		allPackageNum = (fileLength - 2000) / 2042;

		if (fileLength > 2000) {
			allPackageNum += 2;
		} else {
			allPackageNum += 1;
			// duBao feeds only the log line below.
			duBao = (fileLength - 2000 - 2042) % 2042;
		}
		XLog.i(TAG, "升级文件的总包数为：" + allPackageNum + "  总字节数为：" + fileLength
				+ "   最后一包的数据为：" + duBao);

		// A file shorter than the first packet, or one that could not be read, fails the upgrade.
		if (fileLength < 2000) {
			return -1;
		}
		// The first packet is the first 2000 file bytes, wrapped by convertUpdateMessage with the
		// file name and packet count. A wrapped length other than 2054 is logged and not sent, yet
		// the acknowledgement wait still follows.
		System.arraycopy(fileBytes, 0, byteWrite1, 0, 2000);
		byte[] byteWriteOne = UpdateMessage.convertUpdateMessage(byteWrite1,
				fileName, allPackageNum);
		if (byteWriteOne.length == 2054) {
			int sendLength = printer.sendBytesData(byteWriteOne);
			XLog.i(TAG, "tk at Mainactivity.java writeData() 发送的信息的长度："
					+ sendLength);
		} else {
			XLog.i(TAG, "tk at Mainactivity.java writeData() 发送的信息的长度没有达到  2054");
		}
		// Together with the next sleep, 1.3 s passes before polling, on top of the 300 ms that
		// isResponse waits before each read.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		countBytes += 2000;
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A refused or missing acknowledgement for the first packet returns -1 before anything
		// more is sent.
		if (isResponse(printer)) {
			currentPackageNum++;
			// Progress is in whole percent. With 5 packets, each acknowledged packet adds 20, and
			// currentPackageNum * 100 / allPackageNum reaches 100 with the last one.
			mHandler.obtainMessage(201, 100 / allPackageNum, 0).sendToTarget();
			// currentPackageNum runs one ahead of i, so the final iteration (currentPackageNum ==
			// allPackageNum - 1) sends the remainder. In the 10000-byte example, countBytes is 8126
			// there and the last packet is 10000 - 2000 - 3 * 2042 = 1874 bytes.
			for (int i = 0; i < (allPackageNum - 1); i++) {
				if (currentPackageNum == allPackageNum - 1) {
					XLog.i(TAG,
							"tk at mainactivity.java writeData() currentPackageNum=" + currentPackageNum
									+ ",fileLength-2000-(i*2042)="
									+ (fileLength - 2000 - (i * 2042))
									+ ", fileLength-2000-((currentPackageNum-1)*2042)="
									+ (fileLength - 2000 - ((currentPackageNum - 1) * 2042)));
					// convertUpdateMessage3 wraps the remainder. The array is sized with i and
					// filled using currentPackageNum - 1; these are equal here because
					// currentPackageNum is always i + 1 at the top of each pass.
					byteWrite2 = new byte[fileLength - 2000 - (i * 2042)];
					System.arraycopy(fileBytes, countBytes, byteWrite2, 0,
							fileLength - 2000 - ((currentPackageNum - 1) * 2042));
					printer.sendBytesData(UpdateMessage.convertUpdateMessage3(
							byteWrite2, fileName, allPackageNum, currentPackageNum));
					countBytes += fileLength - 2000 - (i * 2042);
					XLog.i(TAG,
							"tk at mainactivity.java writeData() 升级文件最后一包，第  "
									+ currentPackageNum + "包数据已经发送 ，总字节数：" + fileLength
									+ "当前发送的字节数为：" + countBytes
									+ "，byteWrite2.length=" + byteWrite2.length
									+ ",countBytes=" + countBytes);
					// Incremented before the acknowledgement so the final progress is
					// allPackageNum * 100 / allPackageNum = 100. The 500 ms sleep gives the
					// printer time before polling starts.
					currentPackageNum++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A refused last packet (the printer's CRC check failed) is a failed upgrade.
					if (isResponse(printer)) {
						XLog.i(TAG,
								"tk at mainactivity.java writeData() updateover crc ok!");
						mHandler.obtainMessage(201, currentPackageNum * 100 / allPackageNum, 0)
								.sendToTarget();
						result = 0;
					} else {
						XLog.i(TAG, "tk at mainactivity.java writeData() 最后一包校验失败");
						mHandler.obtainMessage(201, currentPackageNum * 100 / allPackageNum, 0)
								.sendToTarget();
						result = -1;
					}

				} else {
					// Middle packets: 2042 bytes from countBytes, wrapped by convertUpdateMessage2
					// with their index. After the increment the progress is the share of packets
					// sent; with 5 packets, the first middle packet reports 2 * 100 / 5 = 40.
					byteWrite2 = new byte[2042];
					System.arraycopy(fileBytes, countBytes, byteWrite2, 0, 2042);
					printer.sendBytesData(UpdateMessage.convertUpdateMessage2(
							byteWrite2, fileName, allPackageNum, currentPackageNum));
					countBytes += 2042;
					XLog.i(TAG, "tk at mainactivity.java writeData() 升级文件第  " + currentPackageNum
							+ "包数据已经发送 ，总字节数：" + fileLength + "当前发送的字节数为："
							+ countBytes);
					currentPackageNum++;
					// An unacknowledged middle packet ends the upgrade at once with -1, and the
					// rest of the file is not sent.
					if (isResponse(printer)) {
						mHandler.obtainMessage(201, currentPackageNum * 100 / allPackageNum, 0)
								.sendToTarget();
						continue;
					}

					XLog.i(TAG, "tk at mainactivity.java writeData() 升级文件第  " + currentPackageNum + "包数据 异常");
					return -1;

				}
			}

		} else {
			return -1;
		}

		return result;
	}

	/**
	 * Polls the printer up to 10 times, 300 ms apart, for a reply that starts with 0x55 0xAA. The
	 * fifth byte from the header (offset 4) is the status, and 0 means accepted. Returns false
	 * when no header with its status byte turns up.
	 */
	public boolean isResponse(PrinterInstance printer) {
		XLog.i(TAG, "tk at mainactivity.java isResponse() start");
		boolean hasReturn = false;
		int readLength;
		// byBuffer receives each read; byBufferTotal collects short reads until they add up to 7
		// bytes, the amount this method waits for before parsing.
		byte[] byBuffer = new byte[1024];
		byte[] byBufferTotal = new byte[1024];
		int totalLength, i;
		totalLength = 0;
		for (i = 0; i < 10; i++) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			readLength = printer.read(byBuffer);
			XLog.i(TAG, "tk at mainactivity.java isResponse() 第" + i
					+ "次读取返回值为：" + readLength);
			// Both this read and the running total are under 7 bytes, so the read is appended (a
			// negative length adds nothing) and polling continues. Example: reads of 4 and then 3
			// bytes bring the total to 7, and the next pass parses those 7 bytes whatever that
			// pass reads.
			if (readLength < 7 && totalLength < 7) {
				hasReturn = false;
				if (readLength >= 0) {
					System.arraycopy(byBuffer, 0, byBufferTotal, totalLength,
							readLength);
					totalLength += readLength;
				}
				printBytes1(byBuffer, readLength);
				XLog.i(TAG, "tk at mainactivity.java isResponse() 第" + i
						+ "次读取返回值长度为：" + readLength);
				printBytes1(byBufferTotal, byBufferTotal.length);
				continue;
			}
			// 累计的数据已足够时，改用累计缓冲区
			if (totalLength >= 7) {
				byBuffer = byBufferTotal;
				readLength = totalLength;
			}
			printBytes1(byBuffer, readLength);
			// The search stops 4 bytes short of the end so that headerIndex + 4, the status byte,
			// is always inside the data. If headerIndex still equals readLength afterwards, no
			// 0x55 0xAA pair was found. A single read of 7 or more bytes, with a smaller total, is
			// parsed on its own.
			int headerIndex = readLength;
			for (int j = 0; j < readLength - 4; j++) {
				if (byBuffer[j] == 0x55 && byBuffer[j + 1] == -86) {// aa==-86
					headerIndex = j;
					break;
				}

			}
			// No header yet: wait another 300 ms and poll again, so each miss costs 600 ms of the
			// 10 tries.
			if (headerIndex == readLength) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

				XLog.i(TAG,
						"tk at mainactivity.java isResponse() not found 55 aa headerIndex="
								+ headerIndex);
				continue;
			}

			// A status of 0 accepts. Any other value ends polling with false, so a refusal is not
			// retried.
			if (byBuffer[headerIndex + 4] == 0) {
				hasReturn = true;
			} else {
				hasReturn = false;
			}
			XLog.i(TAG, "tk at mainactivity.java isResponse() hasReturn="
					+ hasReturn);
			break;

		}
		XLog.i(TAG, "tk at mainactivity.java isResponse() end  读取到的响应长度为："
				+ byBuffer.length);
		printBytes1(byBuffer, 8);
		XLog.i(TAG, "tk at mainactivity.java isResponse() 2 hasReturn=" + hasReturn);
		return hasReturn;
	}

	/**
	 * 建立连接
	 */
	private void connect2BlueToothdevice() {
		XLog.i(TAG, "tk at connect2BlueToothdevice()---start()");
		XLog.i(TAG,
				"tk at connect2BlueToothdevice()---devicesAddress:"
						+ devicesAddress);
		// Shown before connecting and dismissed by mHandler on the next message it handles.
		dialog.show();
		XLog.i(TAG,
				"tk at connect2BlueToothdevice()---devicesAddress:"
						+ devicesAddress);
		// getRemoteDevice throws IllegalArgumentException for a malformed address; the scan path
		// (SCANNING_REQUEST_CODE) checks it with checkBluetoothAddress first.
		mDevice = mBtAdapter.getRemoteDevice(devicesAddress);

		XLog.i(TAG, "tk at connect2BlueToothdevice()---mDevice:" + mDevice);
		devicesName = mDevice.getName();// 获取远程蓝牙设备的名称

		XLog.i(TAG, "tk at connect2BlueToothdevice()---devicesName:"
				+ devicesName);
		// The printer object is created before any pairing, so boundDeviceReceiver can connect it
		// once bonding completes.
		myPrinter = PrinterInstance.getPrinterInstance(mDevice, mHandler);

		// An unbonded device is paired first and connected from boundDeviceReceiver; a bonded or
		// bonding device is connected straight away.
		if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			PairOrConnect(true);
		} else {
			PairOrConnect(false);
		}

	}

	private void PairOrConnect(boolean isPair) {
		if (isPair) {
			IntentFilter boundFilter = new IntentFilter();
			boundFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			// Registered before createBond so the bond-state broadcasts that follow are received.
			// The receiver unregisters itself when bonding succeeds or ends in BOND_NONE.
			mContext.registerReceiver(boundDeviceReceiver, boundFilter); // 注册绑定广播
			boolean b = false;
			try {
				// createBond is called through reflection; any failure is only logged, and b stays
				// false.
				Method createBondMethod = BluetoothDevice.class
						.getMethod("createBond");
				b = (Boolean) createBondMethod.invoke(mDevice);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "createBond is success? : " + b);

		} else {
			new connectThread().start();
			
		}
	}

	private BroadcastReceiver boundDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice mBlueToothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Bond broadcasts for other devices are ignored.
				if (mDevice.equals(mBlueToothDevice)) {
					switch (mBlueToothDevice.getBondState()) {
					case BluetoothDevice.BOND_BONDING:
						Log.i(TAG, "bounding......");
						break;
					case BluetoothDevice.BOND_BONDED:
						Log.i(TAG, "bound success");

						// Bonded: the receiver is removed, the connect dialog is shown again and
						// the connection is opened on connectThread.
						mContext.unregisterReceiver(boundDeviceReceiver);
						dialog.show();
						if (myPrinter != null) {
							new connectThread().start();
						}
						break;
					case BluetoothDevice.BOND_NONE:
						Log.i(TAG, "执行顺序----4");

						// Bond failed or cancelled: only the receiver is removed. Execution falls
						// into default, which does nothing, so no connection is attempted.
						mContext.unregisterReceiver(boundDeviceReceiver);
						Log.i(TAG, "bound cancel");

					default:
						break;
					}
				}
			}
		}
	};

	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Acts only while connected and holding a printer object, and only for the device in
			// use; disconnects of other devices are ignored.
			if (action
					.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
					&& device != null && myPrinter != null && isConnected)// 连接已断开来的时候把连接状态去掉
			{
				if (device.equals(mDevice)) {// 同一设备断开时，把当前连接置为空，并改变相关的连接状态的变量
					myPrinter.closeConnection();
					// Message 103 makes the handler clear isConnected, show the closed toast and
					// reset the button label.
					mHandler.obtainMessage(103).sendToTarget();
					myPrinter = null;

				}
			}
		}
	};

	/**
	 * Called after every handler message: the label follows the connection state, which is also
	 * persisted under "connectState".
	 */
	private void updateButtonState(boolean isConnected) {
		XLog.d(TAG, "hw at SettingActivity.java updateButtonState() ---begin");
		XLog.d(TAG, "hw at SettingActivity.java updateButtonState() ---isConnected"
				+ isConnected);
		if (isConnected) {
			btn_search_devices.setText(R.string.disconnect);
		} else {
			btn_search_devices.setText(R.string.connect);
			XLog.d(TAG, "hw at SettingActivity.java updateButtonState() ---end");
		}

		PrefUtils.setBoolean(mContext, "connectState", isConnected);
	}

	@SuppressLint("ShowToast")
	private Handler mHandler = new Handler() {
		@Override
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {

			// Codes 101 to 104 change the connection state, 200 ends an upgrade and 201 moves its
			// progress bar. After any message the button label is refreshed and the connect dialog
			// is closed.
			switch (msg.what) {
			case 101:
				isConnected = true;
				GlobalContants.ISCONNECTED = isConnected;
				GlobalContants.DEVICENAME = devicesName;
				// Only Bluetooth saves its address, which connectMains 0 reads back, and watches
				// for ACL disconnects. The flag tells onDestroy and the disconnect button that the
				// receiver needs unregistering.
				if (interfaceType == 0) {
					PrefUtils.setString(mContext, "deviceAddress",
							devicesAddress);
					bluDisconnectFilter = new IntentFilter();
					bluDisconnectFilter
							.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
					mContext.registerReceiver(myReceiver, bluDisconnectFilter);
					hasRegDisconnectReceiver = true;
				}
				break;
			case 102:
				isConnected = false;
				Toast.makeText(mContext, R.string.conn_failed,
						Toast.LENGTH_SHORT).show();
				XLog.i(TAG,
						"TK at SettingActivity Handler() 连接失败!");
				break;
			case 103:
				isConnected = false;
				GlobalContants.ISCONNECTED = isConnected;
				GlobalContants.DEVICENAME = devicesName;
				Toast.makeText(mContext, R.string.conn_closed, Toast.LENGTH_SHORT)
						.show();
				XLog.i(TAG,
						"TK at SettingActivity Handler() 连接关闭!");
				break;
			case 104:
				isConnected = false;
				Toast.makeText(mContext, R.string.conn_no, Toast.LENGTH_SHORT)
						.show();
				break;
			case 200: {
				// writeData posts the creation of updateDialog to the main thread before it sends
				// any 200 or 201, so the dialog exists by the time these cases run.
				updateDialog.dismiss();
				if (msg.arg1 == 0) {
					Toast.makeText(MainActivity.this,
							getString(R.string.upgrade_ok), Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(MainActivity.this,
							getString(R.string.upgrade_fail), Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			case 201: {
				updateDialog.setMessage("Writing...");
				// arg1 is the whole percent that writeData computes, from 0 to 100.
				updateDialog.setProgress(msg.arg1);
				break;
			}
			default:
				break;
			}
			updateButtonState(isConnected);

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

		}
	};

	public void usbAutoConn(UsbManager mUsbManager){
		   doDiscovery(mUsbManager);
		   // Only the first USB printer found is used.
		   if (deviceList.isEmpty()){
			   Toast.makeText(mContext, "无连接", Toast.LENGTH_SHORT).show();
		   }else{
	        mUSBDevice = deviceList.get(0);
	        if (mUSBDevice == null) {
	            mHandler.obtainMessage(102).sendToTarget();
	        } else {
	            myPrinter = PrinterInstance.getPrinterInstance(mContext, mUSBDevice, mHandler);
	            devicesName = mUSBDevice.getDeviceName();
	             devicesAddress = "vid: " + mUSBDevice.getVendorId() + "  pid: " + mUSBDevice.getProductId();
	            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	            // With permission already granted, the connection opens at once. Otherwise
	            // mUsbReceiver is registered first and opens the connection when the permission
	            // broadcast arrives.
	            if (mUsbManager.hasPermission(mUSBDevice)) {
	                myPrinter.openConnection();
	            } else {
	                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
	                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
	                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	                mContext.registerReceiver(mUsbReceiver, filter);
	                mUsbManager.requestPermission(mUSBDevice, mPermissionIntent);
	            }
	        }
	    }
	}	   
	
	@SuppressLint("NewApi")
	private void doDiscovery(UsbManager mUsbManager) {
			// Rebuilds deviceList on every call, keeping only the devices that
			// USBPort.isUsbPrinter accepts.
			HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
			Iterator<UsbDevice> iterator = deviceMap.values().iterator();
			UsbDevice usbDevice;
			deviceList = new ArrayList<UsbDevice>();
			while(iterator.hasNext()){
				usbDevice = iterator.next();
				if (USBPort.isUsbPrinter(usbDevice)) {
					deviceList.add(usbDevice);
				};
			}
	}


	// 广播接收器
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.w(TAG, "receiver action: " + action);
			// Only the permission result is handled; the attach and detach actions in the filter
			// are ignored. The receiver unregisters itself first, so each permission request needs
			// a fresh registration, and both request paths register it again.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					mContext.unregisterReceiver(mUsbReceiver);
					UsbDevice usbDevice = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Opens only when permission was granted for the device that was asked for. A
					// denial, or a different device, posts 102, the connection-failed message.
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)
							&& mUSBDevice.equals(usbDevice)) {
						myPrinter.openConnection();

					} else {
						mHandler.obtainMessage(102).sendToTarget();
						Log.e(TAG, "permission denied for device " + usbDevice);
					}
				}
			}
		}
	};

	/**
	 * 获得当前连接的WiFi名称
	 */
	private String getWiFiName() {
		// Turns Wi-Fi on if it is off, then removes the double quotes the SSID is reported in, so
		// "Shop" with quotes becomes Shop.
		WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!mWifi.isWifiEnabled()) {
			mWifi.setWifiEnabled(true);
		}
		WifiInfo wifiInfo = mWifi.getConnectionInfo();
		String wifiName = wifiInfo.getSSID();
		Log.i("hw", "wifiName" + wifiName);
		return wifiName.replaceAll("\"", "");
	}

	@SuppressLint("ShowToast")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch below runs only for RESULT_OK, so a cancelled chooser, picker or enable
		// request changes nothing.
		if (resultCode == RESULT_OK) {
			// The result is read according to the interface chosen in the spinner.
			if (requestCode == CONNECT_DEVICE) {
				if (interfaceType == 0) {
					devicesAddress = data.getExtras().getString(
							BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
					devicesName = data.getExtras().getString(
							BluetoothDeviceList.EXTRA_DEVICE_NAME);
					XLog.i(TAG,
							"tk at onactivityresult()---devicesName:"
									+ devicesName + "  devicesAddress:"
									+ devicesAddress);
					connect2BlueToothdevice();
				} else if (interfaceType == 1) {

					// The USB list returns the device under "device"; from here the same
					// permission steps as usbAutoConn follow.
					mUSBDevice = data.getParcelableExtra("device");

					myPrinter = PrinterInstance.getPrinterInstance(mContext,
							mUSBDevice, mHandler);
					devicesName = mUSBDevice.getDeviceName();
					devicesAddress = "vid: " + mUSBDevice.getVendorId()
							+ "  pid: " + mUSBDevice.getProductId();
					UsbManager mUsbManager = (UsbManager) mContext
							.getSystemService(Context.USB_SERVICE);
					if (mUsbManager.hasPermission(mUSBDevice)) {

						// 如果有权限 直接链接
						myPrinter.openConnection();

					} else {
						PendingIntent mPermissionIntent = PendingIntent
								.getBroadcast(mContext, 0, new Intent(
										ACTION_USB_PERMISSION), 0);
						IntentFilter filter = new IntentFilter(
								ACTION_USB_PERMISSION);
						filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
						filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
						mContext.registerReceiver(mUsbReceiver, filter);
						mUsbManager.requestPermission(mUSBDevice,
								mPermissionIntent);
					}
				} else if (interfaceType == 2) {
					// The printer is reached at the returned IP on port 9100, and the connection
					// is opened on a worker thread so the main thread does not wait for it.
					devicesName = "Net device";
					devicesAddress = data.getStringExtra("ip_address");
					myPrinter = PrinterInstance.getPrinterInstance(
							devicesAddress, 9100, mHandler);
					new Thread(new Runnable() {
						@Override
						public void run() {
							myPrinter.openConnection();
						}

					}).start();
				} else if (interfaceType == 3) {
					String path = data.getStringExtra("path");
					devicesName = "Serial device";
					devicesAddress = path;
					String com_baudrate = data.getExtras().getString(
							"baudrate");
					if (com_baudrate != null && com_baudrate.length() == 0) {
					}

					// The serial connection opens on the main thread, using the device path and
					// the parsed baud rate.
					int baudrate = Integer.parseInt(com_baudrate);
					XLog.i(TAG, "baudrate:" + baudrate);
					myPrinter = PrinterInstance.getPrinterInstance(
							new File(path), baudrate, 0, mHandler);
					myPrinter.openConnection();
					Log.i(TAG, "波特率:" + baudrate + "路径:" + path);

				} else if (interfaceType == 4) {
					// Same steps as interface 2.
					devicesName = "Net device";
					devicesAddress = data.getStringExtra("ip_address");
					myPrinter = PrinterInstance.getPrinterInstance(
							devicesAddress, 9100, mHandler);
					new Thread(new Runnable() {
						@Override
						public void run() {
							myPrinter.openConnection();
						}

					}).start();
				}

			}
			// The scanned text is normalised and must pass checkBluetoothAddress before connecting.
			if (requestCode == SCANNING_REQUEST_CODE) {
				devicesAddress = data.getExtras().getString(
						BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
				Log.i(TAG, "devicesAddress:" + devicesAddress);
				devicesAddress = XTUtils.formatTheString(devicesAddress);
				if (BluetoothAdapter.checkBluetoothAddress(devicesAddress)) {
					connect2BlueToothdevice();
				} else {
					Log.e("hw", devicesAddress);
					Toast.makeText(mContext, "蓝牙mac:" + devicesAddress + "不合法",
							Toast.LENGTH_SHORT).show();

				}
			}
			if (requestCode == ENABLE_BT) {
				if (resultCode == RESULT_OK) {
					// The result can be OK while the adapter is still off; in that case the enable
					// request is sent again.
					if (!mBtAdapter.isEnabled()) {
						Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, ENABLE_BT);
					} else {
						switch (connectMains) {
						case 0:
							// The address that message 101 saved on the last Bluetooth connection;
							// an empty value means none was saved.
							devicesAddress = PrefUtils.getString(mContext,
									"deviceAddress", "");
							if (devicesAddress != null
									&& devicesAddress.length() > 0) {
								connect2BlueToothdevice();
							} else {
								Toast.makeText(mContext,
										"您是第一次启动程序，请选择重新搜索连接！",  Toast.LENGTH_SHORT)
										.show();
							}
							break;

						case 1:
							Intent serverIntent = new Intent(mContext,
									BluetoothDeviceList.class);
							startActivityForResult(serverIntent,CONNECT_DEVICE);
							break;

						case 2:
							break;
						}
					}
				}
			}

			if (requestCode == 101) {
				XLog.i(TAG, "tk at Mainactivity.java onactivityresult() resultCode==101");
				if (resultCode == Activity.RESULT_OK) {

					// 获取文件路径
					updatePath = data.getStringExtra("data_return");
					XLog.i(TAG, "tk at Mainactivity.java onactivityresult() path:" + path);
				}
				// The picked file's name is shown here, and writeData later passes it to every
				// upgrade packet builder.
				if (updatePath == null) {
					Toast.makeText(mContext, "你选择的不是固件升级文件", Toast.LENGTH_SHORT)
							.show();
				} else {
					File f = new File(updatePath);
					fileName = f.getName();
					tv_version.setText("本地固件版本：" + fileName);

				}
			}
		}
	}
}
