/*
 * Stand-in for the printer, a device that can't be had here: a small TCP server on 127.0.0.1 that
 * takes a firmware update in the frames that com.fenlanix.update.utils.UpdateMessage describes.
 * It checks each frame's header, length and checksum, keeps the data of each packet and answers
 * every frame with 0x55 0xAA, the packet number (2 bytes, low first), a status (0 good, 1 not),
 * 0, 0. On the last frame it also checks the CRC of all the data received.
 *
 * Start it after a build with: java -cp target/classes printer.PrinterStandIn [port]
 * (port 9100 by default, the one MainActivity uses). A test can start and close it in-process.
 */
package printer;

import com.fenlanix.update.utils.crctest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStandIn implements Runnable {
	private static final int NAME_LENGTH = 42;
	private static final int MAX_DATA = 2042;

	private final ServerSocket server;
	/** The data of the packets received since the last first packet. */
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	/** How many frames have come in. */
	public volatile int frames;

	public PrinterStandIn(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
		System.out.println("printer stand-in listening on 127.0.0.1:" + port);
		new PrinterStandIn(port).run();
	}

	public PrinterStandIn start() {
		new Thread(this, "printer-stand-in").start();
		return this;
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(new DataInputStream(new BufferedInputStream(socket.getInputStream())),
						socket.getOutputStream());
			} catch (IOException e) {
				// the connection ended, or the server was closed
			}
		}
	}

	private void serve(DataInputStream in, OutputStream out) throws IOException {
		byte[] head = new byte[9];
		while (true) {
			in.readFully(head);
			int command = head[2];
			int packet = (head[3] & 0xFF) | (head[4] & 0xFF) << 8;
			int length = (head[7] & 0xFF) | (head[8] & 0xFF) << 8;
			byte[] rest = new byte[length + 3];
			in.readFully(rest);
			frames++;
			int sum = 0;
			for (byte b : head) {
				sum += b & 0xFF;
			}
			for (int i = 0; i < length + 2; i++) {
				sum += rest[i] & 0xFF;
			}
			boolean good = head[0] == 0x55 && head[1] == (byte) 0xAA && (byte) sum == rest[length + 2]
					&& (command == 3 ? length <= MAX_DATA : (command == 1 || command == 2) && length == MAX_DATA);
			if (good) {
				if (command == 1) {
					firmware.reset();
				}
				int skip = command == 1 ? NAME_LENGTH : 0;
				firmware.write(rest, skip, length - skip);
			}
			if (good && command == 3) {
				int frameCrc = (rest[length] & 0xFF) | (rest[length + 1] & 0xFF) << 8;
				good = crc(firmware.toByteArray()) == frameCrc;
			}
			out.write(new byte[] { 0x55, (byte) 0xAA, head[3], head[4], (byte) (good ? 0 : 1), 0, 0 });
			out.flush();
		}
	}

	/** CRC of the firmware received, compared on the last frame with the one that the frame carries. */
	protected int crc(byte[] data) {
		return crctest.crc16(data, data.length);
	}
}
