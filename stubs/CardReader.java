// A stand-in for the networked card reader device, not part of the program. It connects to the
// program as a reader would: each line typed on standard input is hex (spaces allowed) and is sent
// as one frame; each chunk received is printed as uppercase hex on a line of its own. End of input
// closes the connection. Run from the project root: java stubs/CardReader.java HOST PORT
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HexFormat;

public class CardReader {
	public static void main(String[] args) throws Exception {
		Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		InputStream in = socket.getInputStream();
		Thread receiver = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				for (int n; (n = in.read(buffer)) > 0;) {
					System.out.println(HexFormat.of().withUpperCase().formatHex(buffer, 0, n));
				}
			} catch (Exception e) {
				// The connection is closed.
			}
		});
		receiver.setDaemon(true);
		receiver.start();
		OutputStream out = socket.getOutputStream();
		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = lines.readLine()) != null;) {
			out.write(HexFormat.of().parseHex(line.replace(" ", "")));
		}
		socket.close();
	}
}
