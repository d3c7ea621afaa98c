/**
 * STAND-IN for the Wi-Fi scanner's servers, on this machine, written from the app's callers:
 * - FTP (Apache FtpServer) with the app's login; the scanner's folder is FOLDER, on its
 *   writable SD card;
 * - HTTP: GET of a file in FOLDER by its path, and /cgi-bin/delete?cnt=1&filename=NAME;
 * - the scan stream on TCP 6667: each 14-byte "DAEH" poll gets a 12-byte header (the packet's
 *   length in bytes 4-5 and 10-11) and a status block (result, docking flag, margins, scan
 *   state, picture count and sizes), the pictures, and 55 AA. A picture handed to scan() is
 *   served as JPEG strips 160 rows high: state 1 opens the scan with the first strip, state 2
 *   carries strips, the last strip comes with state 3. The margins it reports are a setting, and
 *   it can send each header in two pieces, as a slow link delivers it.
 * Ports are settings (system properties scanner.ftp.port, scanner.http.port, scanner.scan.port);
 * the address is the app's domain setting.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ScannerServer {

	public static final String SDCARD = "/tmp/ftp/SDdisk";
	public static final String FOLDER = SDCARD + "/dcim/100media";
	static final int STRIP_HEIGHT = 160;
	static final int STRIPS_PER_PACKET = 4;

	private final String address;
	private final String user;
	private final String password;
	private FtpServer ftp;
	private HttpServer http;
	private ServerSocket scanSocket;
	private final LinkedList<byte[]> packets = new LinkedList<byte[]>();
	private int docking = 1;
	private int margins = 0;
	private boolean headerInTwo = false;

	public ScannerServer(String address, String user, String password) {
		this.address = address;
		this.user = user;
		this.password = password;
	}

	/** The scanner the app is set up for: its domain setting and its FTP login. */
	public static ScannerServer forApp(android.content.Context app) {
		return new ScannerServer(app.getString(com.jalvirio.iriscananywhere3wifi.R.string.domain),
				app.getString(com.jalvirio.iriscananywhere3wifi.R.string.ftp_user),
				app.getString(com.jalvirio.iriscananywhere3wifi.R.string.ftp_pwd));
	}

	public static File folder() {
		return new File(FOLDER);
	}

	public void start() throws IOException, FtpException {
		folder().mkdirs();
		InetAddress host = InetAddress.getByName(address);

		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(address);
		listener.setPort(Integer.getInteger("scanner.ftp.port", 21));
		ftpFactory.addListener("default", listener.createListener());
		BaseUser login = new BaseUser();
		login.setName(user);
		login.setPassword(password);
		login.setHomeDirectory("/");
		// The scanner's SD card is writable (deleting a file needs its folder writable too).
		login.setAuthorities(Arrays.<Authority> asList(new WritePermission(SDCARD),
				new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
		ftpFactory.setUserManager(oneLogin(login));
		ftp = ftpFactory.createServer();
		ftp.start();

		http = HttpServer.create(new InetSocketAddress(host, Integer.getInteger("scanner.http.port", 80)), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveHttp(exchange);
			}
		});
		http.start();

		scanSocket = new ServerSocket(Integer.getInteger("scanner.scan.port", 6667), 5, host);
		Thread scanThread = new Thread(new Runnable() {
			public void run() {
				acceptScans();
			}
		}, "scanner-6667");
		scanThread.setDaemon(true);
		scanThread.start();
	}

	/** The one login, kept as built (the properties user manager keeps only "may write or not"). */
	private static UserManager oneLogin(final BaseUser user) {
		return new UserManager() {
			public User getUserByName(String name) {
				return doesExist(name) ? user : null;
			}

			public String[] getAllUserNames() {
				return new String[] { user.getName() };
			}

			public void delete(String name) {
				throw new UnsupportedOperationException("the scanner has one login");
			}

			public void save(User u) {
				throw new UnsupportedOperationException("the scanner has one login");
			}

			public boolean doesExist(String name) {
				return user.getName().equals(name);
			}

			public User authenticate(Authentication auth) throws AuthenticationFailedException {
				if (auth instanceof UsernamePasswordAuthentication) {
					UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) auth;
					if (doesExist(login.getUsername()) && user.getPassword().equals(login.getPassword()))
						return user;
				}
				throw new AuthenticationFailedException("wrong login");
			}

			public String getAdminName() {
				return user.getName();
			}

			public boolean isAdmin(String name) {
				return false;
			}
		};
	}

	public void stop() {
		if (ftp != null)
			ftp.stop();
		if (http != null)
			http.stop(0);
		try {
			if (scanSocket != null)
				scanSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 1 when the scanner stands on its docking station (the app then crops the margins). */
	public void setDocking(int docking) {
		this.docking = docking;
	}

	/** The scanner's unused margins, left and right, in units of 4 pixels (0..15 each). */
	public void setMargins(int left, int right) {
		this.margins = left << 4 | right;
	}

	/** Whether each header reaches the app in two pieces, as a slow link may deliver it. */
	public void setHeaderInTwo(boolean headerInTwo) {
		this.headerInTwo = headerInTwo;
	}

	/** Feeds a page (in place of what is left of the last one): the next polls get it as strips. */
	public synchronized void scan(File picture) throws IOException {
		packets.clear();
		BufferedImage page = ImageIO.read(picture);
		List<byte[]> strips = new ArrayList<byte[]>();
		for (int y = 0; y < page.getHeight(); y += STRIP_HEIGHT) {
			BufferedImage strip = new BufferedImage(page.getWidth(), STRIP_HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = strip.createGraphics();
			// Below the page: the docking station's dark ground, or the standalone scanner's white.
			g.setColor(docking == 1 ? Color.BLACK : Color.WHITE);
			g.fillRect(0, 0, page.getWidth(), STRIP_HEIGHT);
			g.drawImage(page.getSubimage(0, y, page.getWidth(), Math.min(STRIP_HEIGHT, page.getHeight() - y)), 0, 0, null);
			g.dispose();
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			ImageIO.write(strip, "jpg", jpg);
			strips.add(jpg.toByteArray());
		}
		// The first strip comes with the start; the last one ends the scan.
		int last = strips.size() - 1;
		int first = last > 0 ? 1 : 0;
		packets.add(packet(1, strips.subList(0, first)));
		for (int i = first; i < last; i += STRIPS_PER_PACKET)
			packets.add(packet(2, strips.subList(i, Math.min(last, i + STRIPS_PER_PACKET))));
		packets.add(packet(3, strips.subList(last, last + 1)));
	}

	private synchronized byte[] nextPacket() {
		return packets.isEmpty() ? packet(0, new ArrayList<byte[]>()) : packets.removeFirst();
	}

	/** Header, status block (57 bytes from the result byte), the pictures, 55 AA. */
	byte[] packet(int state, List<byte[]> pictures) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		byte[] status = new byte[57];
		status[0] = 0; // result: ok
		status[1] = (byte) docking;
		status[3] = (byte) margins; // margins: left and right nibbles, in units of 4 pixels
		putInt(status, 5, state);
		putInt(status, 13, pictures.size());
		for (int i = 0; i < pictures.size(); i++)
			putInt(status, 17 + i * 4, pictures.get(i).length);
		payload.write(status, 0, status.length);
		for (byte[] picture : pictures)
			payload.write(picture, 0, picture.length);
		payload.write(0x55);
		payload.write(0xaa);
		int sum = payload.size() + 12;
		byte[] header = { 'D', 'A', 'E', 'H', (byte) sum, (byte) (sum >> 8), 0, 0x02, 0x52, 0,
				(byte) (sum >> 16), (byte) (sum >> 24) };
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(header, 0, header.length);
		packet.write(payload.toByteArray(), 0, payload.size());
		return packet.toByteArray();
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}

	private void acceptScans() {
		while (!scanSocket.isClosed()) {
			try {
				final Socket client = scanSocket.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						servePolls(client);
					}
				}, "scanner-poll");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void servePolls(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			byte[] poll = new byte[14];
			while (true) {
				in.readFully(poll);
				if (poll[0] != 'D' || poll[1] != 'A' || poll[2] != 'E' || poll[3] != 'H')
					break;
				byte[] packet = nextPacket();
				int first = headerInTwo ? 4 : packet.length;
				out.write(packet, 0, first);
				out.flush();
				if (first < packet.length) {
					Thread.sleep(300);
					out.write(packet, first, packet.length - first);
					out.flush();
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		} catch (InterruptedException e) {
			// the stand-in stops
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void serveHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 404;
		byte[] body = "not found".getBytes();
		if (path.equals("/cgi-bin/delete")) {
			String name = query(exchange.getRequestURI().getRawQuery(), "filename");
			File file = name == null ? null : new File(FOLDER, name);
			if (file != null && inFolder(file) && file.isFile() && file.delete()) {
				status = 200;
				body = "ok".getBytes();
			}
		} else {
			File file = new File(path);
			if (inFolder(file) && file.isFile()) {
				status = 200;
				body = Files.readAllBytes(file.toPath());
			}
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static boolean inFolder(File file) throws IOException {
		return file.getCanonicalFile().getParentFile().equals(folder().getCanonicalFile());
	}

	private static String query(String query, String key) throws IOException {
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key))
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return null;
	}
}
