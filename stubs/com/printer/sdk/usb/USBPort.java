/*
 * Stand-in for the printer SDK's USBPort, written for this app: the maker's SDK is not served by
 * any registry.
 */
package com.printer.sdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class USBPort {
	/** True when one of the device's interfaces has the printer class. */
	public static boolean isUsbPrinter(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
				return true;
			}
		}
		return false;
	}
}
