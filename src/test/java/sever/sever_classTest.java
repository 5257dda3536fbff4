/*
 * Drives the program end to end through its one window, with JUnit running the tests in
 * method-name order so each builds on the state the earlier ones leave. The rules_ tests sort
 * ahead of the t tests and touch no server state. The t tests then run as a chain: t02 starts the
 * server on the chosen port, t03 opens the connection kept in reader, and later tests click
 * buttons and read the bytes that reach it. The helpers walk the component tree to find buttons
 * and fields, click on the event thread, poll for up to ten seconds, and close the modal dialogs
 * the program opens.
 */
package sever;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs, in order, through the one window that main builds; a plain Socket plays the reader. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class sever_classTest {
	/**
	 * If several frames are showing after main, the last one found is kept.
	 */
	static Frame frame;
	static int port;
	static Socket reader;

	@BeforeAll
	static void open() throws Exception {
		sever_class.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing()) {
				frame = f;
			}
		}
		// Binding port 0 makes the system pick a free port, and closing the socket at once lets
		// the program bind that port in t02.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
	}

	/** Every component of the given type inside c, in the order the window holds them. */
	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The walk is depth first and adds a matching container before its children, so an index
		// such as get(1) depends on the window's layout order.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				found.add(type.cast(k));
			}
			if (k instanceof Container) {
				found.addAll(all((Container) k, type));
			}
		}
		return found;
	}

	static void click(String text) throws Exception {
		for (AbstractButton b : all(frame, AbstractButton.class)) {
			if (b.getText().equals(text)) {
				// Every button with this text is clicked, not just the first. Queuing doClick with
				// invokeLater means the test thread does not run the click's listeners itself.
				SwingUtilities.invokeLater(b::doClick);
			}
		}
		// The empty task returns only once the event queue has reached it, so the queued clicks
		// have already been dispatched.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void until(BooleanSupplier done) throws Exception {
		// This allows at most 100 tries 100 ms apart, about ten seconds, and the final assert
		// turns a timeout into a test failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits for the modal dialog a thread of the program opened, closes it and returns its message. */
	static String dialog() throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// The first showing JDialog must hold a JOptionPane, or get(0) throws.
					Object message = all(w, JOptionPane.class).get(0).getMessage();
					SwingUtilities.invokeAndWait(w::dispose);
					return String.valueOf(message);
				}
			}
			Thread.sleep(100);
		}
		// fail always throws, and its generic return type only lets this line compile as a String
		// return.
		return fail("no dialog");
	}

	static boolean logged(String text) {
		return sever_class.read_Text.getText().contains(text);
	}

	/** A reader connecting from the given loopback address; 127.0.0.2 plays a second host. */
	static Socket connect(String from) throws Exception {
		// Binding the local end to the given address, with an ephemeral port, is what gives the
		// server a different remote address for each "host".
		Socket s = new Socket("127.0.0.1", port, InetAddress.getByName(from), 0);
		// With a read timeout, a frame that never arrives fails receive instead of hanging the
		// test.
		s.setSoTimeout(10000);
		// Each new connection is expected to open a dialog, and it is closed here so later
		// dialog() calls do not pick up a stale one.
		assertTrue(dialog().contains("连接到服务器"));
		return s;
	}

	static String receive(Socket s, int n) throws Exception {
		byte[] b = new byte[n];
		// readFully blocks until exactly n bytes arrive, so n must match the frame length.
		// Otherwise any leftover bytes would shift into the next receive.
		new DataInputStream(s.getInputStream()).readFully(b);
		return sever_class.bytesToHex(b);
	}

	static void set(JTextField field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	@Test
	void t01_start() throws Exception {
		assertTrue(frame.isShowing());
		int n = sever_class.IP_list.getItemCount();
		boolean loopback = false;
		for (int i = 0; i < n; i++) {
			String ip = sever_class.IP_list.getItemAt(i).toString();
			// Each listed address must be IPv4 with no colon and must belong to a local interface,
			// and loopback must be present because the tests connect through it.
			assertFalse(ip.contains(":"));
			assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(ip)));
			loopback |= ip.equals("127.0.0.1");
		}
		assertTrue(loopback);
	}

	@Test
	void t02_start_server() throws Exception {
		SwingUtilities.invokeAndWait(() -> sever_class.IP_list.setSelectedItem("127.0.0.1"));
		set(sever_class.PORT_text, "");
		// With an empty port field, the test expects no crash and no dialog: the window must still
		// be showing a second later.
		click("开启服务器");
		Thread.sleep(1000);
		assertTrue(frame.isShowing());
		set(sever_class.PORT_text, String.valueOf(port));
		click("开启服务器");
		assertEquals("启动服务器成功！！", dialog());
		assertEquals("关闭服务器", sever_class.start_sever.getText());
		// The BindException shows that the server now holds the port on loopback.
		assertThrows(BindException.class, () -> new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")));
	}

	@Test
	void t03_reader_connects() throws Exception {
		reader = connect("127.0.0.1");
		until(() -> sever_class.client_list.getItemCount() == 1 && logged("已连接"));
		// The entry's text is the InetAddress toString form, with an empty host name before the
		// slash.
		assertEquals("/127.0.0.1", sever_class.client_list.getItemAt(0).toString());
	}

	@Test
	void t04_reader_data_is_logged() throws Exception {
		OutputStream out = reader.getOutputStream();
		// Ten bytes are logged as two halves of five. Six bytes give a dialog and a log line with
		// the middle four bytes, and three bytes are logged as uppercase hex.
		out.write(sever_class.hexStringToByteArray("0102030405AABBCCDDEE"));
		until(() -> logged("机器码（0102030405），卡号（AABBCCDDEE）"));
		out.write(sever_class.hexStringToByteArray("00A1B2C3D400"));
		assertTrue(dialog().endsWith("编码为：A1B2C3D4"));
		until(() -> logged("读卡器编号读取成功！！编码为：A1B2C3D4"));
		out.write(sever_class.hexStringToByteArray("0a0b0c"));
		until(() -> logged("发来数据：0A0B0C"));
	}

	@Test
	void t05_reader_disconnects() throws Exception {
		// counter follows the open connections: reader plus these two makes 3.
		Socket second = connect("127.0.0.2"), third = connect("127.0.0.1");
		until(() -> create_sever.counter == 3);
		third.close();
		until(() -> create_sever.counter == 2 && logged("已断开"));
		// The entry third leaves is its own, not reader's, which has the same address.
		assertEquals("/127.0.0.2", sever_class.client_list.getItemAt(1).toString());
		// Eight more connections bring the count to 10.
		List<Socket> many = new ArrayList<Socket>();
		for (int i = 0; i < 8; i++) {
			many.add(connect("127.0.0.1"));
		}
		until(() -> create_sever.counter == 10);
		for (Socket s : many) {
			s.close();
		}
		// After the closes, the remaining entries must be compacted: reader and second sit in
		// slots 0 and 1, so slot 2 is null.
		until(() -> create_sever.counter == 2 && sever_class.client_list.getItemCount() == 2 && sever_class.clients[2] == null);
		reader.close();
		until(() -> create_sever.counter == 1 && sever_class.client_list.getItemCount() == 1 && logged("已断开"));
		// From here on second is the only client, so the commands that follow must reach it.
		reader = second;
		click("短鸣一声");
		assertEquals("02FFFFFF", receive(reader, 4));
	}

	@Test
	void t06_send_data() throws Exception {
		JTextField text = all(frame, JTextField.class).get(1);
		set(text, "hi");
		click("发送数据");
		assertEquals("6869", receive(reader, 2));
		set(text, "0A ff");
		// Hex mode is switched off again before the read, so that later tests send plain text.
		sever_class.hex_send.setSelected(true);
		click("发送数据");
		sever_class.hex_send.setSelected(false);
		// "0A ff" is parsed with the space ignored and the case not mattering, giving the bytes 0A
		// FF.
		assertEquals("0AFF", receive(reader, 2));
	}

	@Test
	void t07_clear_window() throws Exception {
		assertFalse(sever_class.read_Text.getText().isEmpty());
		click("清空窗口");
		assertEquals("", sever_class.read_Text.getText());
	}

	@Test
	void t08_beep() throws Exception {
		JTextField length = all(frame, JTextField.class).get(2);
		// Typed-key events let the test check that the field drops 'x' and keeps '3'.
		KeyEvent letter = new KeyEvent(length, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x');
		KeyEvent digit = new KeyEvent(length, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '3');
		SwingUtilities.invokeAndWait(() -> {
			length.setText("");
			length.dispatchEvent(letter);
			length.dispatchEvent(digit);
		});
		assertEquals("3", length.getText());
		click("发声");
		// The length 3 is sent as the second byte after 00, with FF filling the frame to four
		// bytes.
		assertEquals("0003FFFF", receive(reader, 4));
	}

	@Test
	void t09_fixed_commands() throws Exception {
		String[][] commands = {{"短鸣一声", "02FFFFFF"}, {"短鸣两声", "03FFFFFF"}, {"读取ID", "01FFFFFF"},
				{"打开继电器", "04FFFFFF"}, {"关闭继电器", "05FFFFFF"}, {"点动继电器", "06FFFFFF"}};
		for (String[] c : commands) {
			click(c[0]);
			// Each frame is read before the next click, so the frames cannot mix, and the label
			// passed to the assert names the failing command.
			assertEquals(c[1], receive(reader, 4), c[0]);
		}
	}

	@Test
	void t10_voice() throws Exception {
		JTextField voice = all(frame, JTextField.class).get(3);
		set(voice, "ok");
		click("下发");
		// The frame is the leading byte 23 followed by the bytes of "ok", which are 6F 6B.
		assertEquals("236F6B", receive(reader, 3));
	}

	/** Last: it closes the readers. */
	@Test
	void t11_stop_server() throws Exception {
		click("关闭服务器");
		assertEquals("服务器已关闭！！", dialog());
		until(() -> sever_class.client_list.getItemCount() == 0 && "打开服务器".equals(sever_class.start_sever.getText()));
		// A read of -1 means the server has closed the reader's connection.
		assertEquals(-1, reader.getInputStream().read());
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
		// Clicking again restarts the server on the same port, and it is left running at the end.
		click("打开服务器");
		assertEquals("启动服务器成功！！", dialog());
		assertEquals("关闭服务器", sever_class.start_sever.getText());
	}

	@Test
	void rules_hex() {
		// Spaces are skipped and lowercase hex is accepted.
		assertArrayEquals(new byte[] {0x0A, (byte) 0xFF, 0x00}, sever_class.hexStringToByteArray("0A ff00"));
		assertEquals("0AFF00", sever_class.bytesToHex(new byte[] {0x0A, (byte) 0xFF, 0x00}));
	}

	@Test
	void rules_remove_socket() {
		Socket a = new Socket(), b = new Socket(), c = new Socket();
		Socket[] sockets = {a, b, c, null};
		// The same array is returned, edited in place. Later entries shift left and nulls fill the
		// tail, and a socket that is not in the array leaves it unchanged.
		assertSame(sockets, sever_class.remove_socket(sockets, b));
		assertArrayEquals(new Socket[] {a, c, null, null}, sockets);
		sever_class.remove_socket(sockets, b);
		assertArrayEquals(new Socket[] {a, c, null, null}, sockets);
	}
}
