// Stands in for an AirPlay receiver (an Apple TV) on the same Wi-Fi as the phone: the HTTP calls of its photo
// slideshow (/server-info, /slideshow-features, /reverse, PUT /photo, /stop) and its Bonjour announcement as
// _airplay._tcp.local. It listens on 127.0.0.1 and announces itself with JmDNS bound to 127.0.0.1 only, so
// nothing leaves this machine. A device started with a password answers 401 unless a call carries the Digest
// answer for it. Start: AirPlayDevice.start("Living room", null); stop(): unannounces and closes it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AirPlayDevice {

	/** A photo the device shows: its asset key, the transition asked for and the size in its JPEG header. */
	public record Shown(String assetKey, String transition, int width, int height) {}

	static final Pattern RESPONSE = Pattern.compile("response=\"([^\"]*)\"");
	static final String DEVICE_ID = "58:55:CA:1A:E2:88";

	final String password, nonce = Long.toHexString(System.nanoTime());
	/** Every call as "METHOD /path", in order. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public final List<Shown> shown = Collections.synchronizedList(new ArrayList<Shown>());
	HttpServer server;
	JmDNS jmdns;
	ServiceInfo info;

	AirPlayDevice(String password) {
		this.password = password;
	}

	/** The name it is announced under: Bonjour adds " (2)" when another device on the network has the name already. */
	public String name() {
		return info.getName();
	}

	public static AirPlayDevice start(String name, String password) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// mDNS of this JVM stays on loopback even where no address is given, and the device is reached directly
		// (as on a LAN), not through the photo-service stand-in that is the JVM's HTTP proxy.
		System.setProperty("net.mdns.interface", "127.0.0.1");
		System.setProperty("http.nonProxyHosts", "127.0.0.1");
		AirPlayDevice d = new AirPlayDevice(password);
		// Port 0 takes any free port, while a real receiver listens on 7000, so clients must use
		// the announced port.
		d.server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		d.server.createContext("/", d::handle);
		d.server.start();
		d.jmdns = JmDNS.create(loopback, "standin-appletv");
		d.info = ServiceInfo.create("_airplay._tcp.local.", name, d.server.getAddress().getPort(), 0, 0,
				"deviceid=" + DEVICE_ID + "\nfeatures=0x77\nmodel=AppleTV2,1\nsrcvers=101.28");
		d.jmdns.registerService(d.info);
		return d;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("AirPlay stand-in \"" + start(args.length > 0 ? args[0] : "Living room", null).name() + "\" announced on 127.0.0.1");
	}

	public void stop() throws IOException {
		jmdns.unregisterAllServices();
		jmdns.close();
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		calls.add(call);
		if (!authorized(ex)) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"AirPlay\", nonce=\"" + nonce + "\"");
			send(ex, 401, "");
		} else if (call.equals("GET /server-info"))
			send(ex, 200, plist("<key>deviceid</key><string>" + DEVICE_ID + "</string><key>features</key><integer>119</integer>"
					+ "<key>model</key><string>AppleTV2,1</string><key>protovers</key><string>1.0</string><key>srcvers</key><string>101.28</string>"));
		else if (call.equals("GET /slideshow-features"))
			send(ex, 200, plist("<key>themes</key><array><dict><key>key</key><string>Classic</string><key>name</key><string>Classic</string></dict></array>"));
		else if (call.equals("POST /reverse")) {
			ex.getResponseHeaders().set("Upgrade", "PTTH/1.0");
			ex.getResponseHeaders().set("Connection", "Upgrade");
			// A real receiver keeps this connection open to push events back; here send closes it
			// right after the 101.
			send(ex, 101, "");
		} else if (call.equals("PUT /photo")) {
			int[] size = jpegSize(body);
			if (size == null) {
				send(ex, 400, "");
				return;
			}
			shown.add(new Shown(ex.getRequestHeaders().getFirst("X-Apple-AssetKey"), ex.getRequestHeaders().getFirst("X-Apple-Transition"), size[0], size[1]));
			send(ex, 200, "");
		} else if (call.equals("POST /stop"))
			send(ex, 200, "");
		else
			send(ex, 404, "");
	}

	/** Open without a password; with one, the call must carry the Digest response for user AirPlay, realm AirPlay. */
	boolean authorized(HttpExchange ex) {
		if (password == null)
			return true;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = auth != null && auth.startsWith("Digest ") ? RESPONSE.matcher(auth) : null;
		return m != null && m.find() && m.group(1).equals(md5(md5("AirPlay:AirPlay:" + password) + ":" + nonce + ":"
				+ md5(ex.getRequestMethod() + ":" + ex.getRequestURI().getPath())));
	}

	/** Width and height from the start-of-frame segment of a JPEG, null when the body is no JPEG. */
	static int[] jpegSize(byte[] b) {
		if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8)
			return null;
		for (int i = 2; i + 8 < b.length && (b[i] & 0xff) == 0xff; i += 2 + ((b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff))) {
			int marker = b[i + 1] & 0xff;
			if (marker >= 0xc0 && marker <= 0xc3)
				return new int[] { (b[i + 7] & 0xff) << 8 | (b[i + 8] & 0xff), (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff) };
		}
		return null;
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String plist(String dict) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
				+ "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>" + dict + "</dict></plist>";
	}

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		if (b.length > 0)
			ex.getResponseHeaders().set("Content-Type", "text/x-apple-plist+xml");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
