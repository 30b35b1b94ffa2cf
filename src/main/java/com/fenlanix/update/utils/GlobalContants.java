/*
 * Plain static fields: one copy per process, back at these values whenever the process starts
 * again.
 */
package com.fenlanix.update.utils;

/**
 * Connection state shared across the app; MainActivity's handler keeps it current.
 */
public class GlobalContants {
	public static boolean ISCONNECTED = false;// 打印机是否已连接
	public static String DEVICENAME;// 当前连接的设备名称
}
