/*
 * Stand-in for the printer SDK's PrinterInstance, written for this app from its callers: the
 * maker's SDK is not served by any registry. It opens the transport itself (a Bluetooth RFCOMM
 * socket, USB bulk endpoints, a TCP socket or a serial device file) and tells the handler how the
 * connection went: 101 connected, 102 connection failed, 103 connection closed.
 */
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.printer.sdk.utils.XLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

public class PrinterInstance {
	private static final String TAG = "PrinterInstance";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int USB_TIMEOUT = 100;

	private final Handler mHandler;
	private Context mContext;
	private UsbDevice mUsbDevice;
	private BluetoothDevice mBtDevice;
	private String mHost;
	private int mPort;
	private File mDevice;
	private int mBaudrate;

	private Closeable mSocket;
	private InputStream mIn;
	private OutputStream mOut;
	private UsbDeviceConnection mUsbConnection;
	private UsbInterface mUsbInterface;
	private UsbEndpoint mOutEndpoint;
	private UsbEndpoint mInEndpoint;

	private PrinterInstance(Handler handler) {
		mHandler = handler;
	}

	public static PrinterInstance getPrinterInstance(Context context, UsbDevice device, Handler handler) {
		PrinterInstance printer = new PrinterInstance(handler);
		printer.mContext = context;
		printer.mUsbDevice = device;
		return printer;
	}

	public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
		PrinterInstance printer = new PrinterInstance(handler);
		printer.mBtDevice = device;
		return printer;
	}

	public static PrinterInstance getPrinterInstance(String host, int port, Handler handler) {
		PrinterInstance printer = new PrinterInstance(handler);
		printer.mHost = host;
		printer.mPort = port;
		return printer;
	}

	public static PrinterInstance getPrinterInstance(File device, int baudrate, int flags, Handler handler) {
		PrinterInstance printer = new PrinterInstance(handler);
		printer.mDevice = device;
		printer.mBaudrate = baudrate;
		return printer;
	}

	/** Opens the transport; true and message 101 when it is open, false and 102 when it fails. */
	public boolean openConnection() {
		try {
			if (mBtDevice != null) {
				BluetoothSocket socket = mBtDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket = socket;
				socket.connect();
				mIn = socket.getInputStream();
				mOut = socket.getOutputStream();
			} else if (mUsbDevice != null) {
				openUsb();
			} else if (mHost != null) {
				Socket socket = new Socket();
				mSocket = socket;
				socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
				mIn = socket.getInputStream();
				mOut = socket.getOutputStream();
			} else {
				XLog.i(TAG, "baud rate " + mBaudrate + " can't be set from Java; " + mDevice + " is used as it is");
				mIn = new FileInputStream(mDevice);
				mOut = new FileOutputStream(mDevice, true);
			}
		} catch (IOException | RuntimeException e) {
			XLog.i(TAG, "openConnection failed: " + e);
			close();
			mHandler.obtainMessage(102).sendToTarget();
			return false;
		}
		mHandler.obtainMessage(101).sendToTarget();
		return true;
	}

	private void openUsb() throws IOException {
		UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		mUsbConnection = manager.openDevice(mUsbDevice);
		for (int i = 0; i < mUsbDevice.getInterfaceCount() && mUsbInterface == null; i++) {
			if (mUsbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
				mUsbInterface = mUsbDevice.getInterface(i);
			}
		}
		if (mUsbConnection == null || mUsbInterface == null) {
			throw new IOException("can't open " + mUsbDevice.getDeviceName());
		}
		if (!mUsbConnection.claimInterface(mUsbInterface, true)) {
			throw new IOException("can't claim the printer interface");
		}
		for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = mUsbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
				continue;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				mOutEndpoint = endpoint;
			} else {
				mInEndpoint = endpoint;
			}
		}
		if (mOutEndpoint == null) {
			throw new IOException("no bulk OUT endpoint");
		}
	}

	/** Closes the transport and sends message 103. */
	public void closeConnection() {
		close();
		mHandler.obtainMessage(103).sendToTarget();
	}

	private void close() {
		for (Closeable c : new Closeable[] { mIn, mOut, mSocket }) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
				XLog.i(TAG, "close: " + e);
			}
		}
		if (mUsbConnection != null) {
			if (mUsbInterface != null) {
				mUsbConnection.releaseInterface(mUsbInterface);
			}
			mUsbConnection.close();
		}
		mIn = null;
		mOut = null;
		mSocket = null;
		mUsbConnection = null;
		mUsbInterface = null;
		mOutEndpoint = null;
		mInEndpoint = null;
	}

	/** Writes all the bytes; returns how many, or -1 on failure. */
	public int sendBytesData(byte[] data) {
		try {
			if (mUsbConnection != null) {
				for (int sent = 0; sent < data.length;) {
					int n = mUsbConnection.bulkTransfer(mOutEndpoint, data, sent, data.length - sent, CONNECT_TIMEOUT);
					if (n < 0) {
						return -1;
					}
					sent += n;
				}
				return data.length;
			}
			if (mOut == null) {
				return -1;
			}
			mOut.write(data);
			mOut.flush();
			return data.length;
		} catch (IOException e) {
			XLog.i(TAG, "sendBytesData failed: " + e);
			return -1;
		}
	}

	/** Returns what has arrived by now, 0 when nothing has, -1 when the transport is closed or fails. */
	public int read(byte[] buffer) {
		try {
			if (mUsbConnection != null && mInEndpoint != null) {
				return Math.max(0, mUsbConnection.bulkTransfer(mInEndpoint, buffer, buffer.length, USB_TIMEOUT));
			}
			if (mIn == null) {
				return -1;
			}
			int available = mIn.available();
			return available > 0 ? mIn.read(buffer, 0, Math.min(available, buffer.length)) : 0;
		} catch (IOException e) {
			XLog.i(TAG, "read failed: " + e);
			return -1;
		}
	}
}
