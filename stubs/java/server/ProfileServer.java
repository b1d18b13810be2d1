/*
 * Stand-in for the maker's server, which can't be had here: the profile service that MyAsyncTask
 * posts to, and the adv that App.updateAdv asks for. Accounts are kept in memory.
 * Start it with a port: java stubs/java/server/ProfileServer.java 8080
 * The app keeps naming the maker's host and reaches this server as its HTTPS proxy
 * (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8080): each CONNECT is tunnelled to the TLS
 * server inside, which shows the self-signed certificate for the maker's host in profile.p12.
 * The app's JVM trusts it with -Djavax.net.ssl.trustStore=stubs/java/server/profile.p12
 * -Djavax.net.ssl.trustStorePassword=stand-in, as the pom sets for the tests.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProfileServer {
	private static final int SLOTS = 9;
	private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

	private final Map<String, String> passwords = new HashMap<String, String>();
	/* each account's score table, as MtoyProfile.buildScoreToSend makes it: names, scores, completed sets */
	private final Map<String, Object[][]> scores = new HashMap<String, Object[][]>();
	private final HttpsServer server;
	private final ServerSocket proxy;

	public ProfileServer(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream file = new FileInputStream("stubs/java/server/profile.p12");
		keys.load(file, KEY_PASSWORD);
		file.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/profile", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					Map<String, Object> answer = new HashMap<String, Object>();
					answer.put("result", answer(read(exchange), answer));
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(body);
					oos.writeObject(answer);
					oos.close();
					send(exchange, body.toByteArray());
				} catch (ClassNotFoundException e) {
					exchange.sendResponseHeaders(400, -1);
					exchange.close();
				}
			}
		});
		server.createContext("/adv", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : exchange.getRequestURI().getQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(body);
				dos.writeUTF("More puzzles");
				dos.writeUTF("http://www.puzzle-apps.example/more.jsp?app=" + query.get("app") + "&c=" + query.get("c"));
				dos.writeByte(3);
				dos.write(new byte[] { 2, 3, 5 });
				dos.writeUTF("puzzle games");
				dos.close();
				send(exchange, body.toByteArray());
			}
		});
		server.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket app = proxy.accept();
						try {
							tunnel(app);
						} catch (IOException e) {
							app.close();
						}
					}
				} catch (IOException e) {
					// stopped
				}
			}
		}.start();
	}

	public int port() {
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	/* reads the CONNECT request up to its empty line, then joins the app to the TLS server */
	private void tunnel(final Socket app) throws IOException {
		InputStream in = app.getInputStream();
		for (int matched = 0, b; matched < 4;) {
			if ((b = in.read()) < 0) {
				app.close();
				return;
			}
			matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
		}
		Socket tls = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
		app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
		pipe(app, tls);
		pipe(tls, app);
	}

	/* copies from one socket to the other until either ends, then closes both */
	private static void pipe(final Socket from, final Socket to) {
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[4096];
					for (int n; (n = from.getInputStream().read(buffer)) > 0;) {
						to.getOutputStream().write(buffer, 0, n);
					}
				} catch (IOException e) {
					// closed by the other side
				}
				try {
					from.close();
					to.close();
				} catch (IOException e) {
				}
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> read(HttpExchange exchange) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(exchange.getRequestBody());
		try {
			return (Map<String, Object>) ois.readObject();
		} finally {
			ois.close();
		}
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/* carries out the request and returns its result code; a merged score table goes into answer */
	private synchronized int answer(Map<String, Object> m, Map<String, Object> answer) throws IOException, ClassNotFoundException {
		String action = (String) m.get("action");
		String email = (String) m.get("email");
		String password = (String) m.get("password");
		if ("createAccount".equals(action)) {
			if (email.indexOf('@') < 0) {
				return 4;
			}
			if (password.length() < 4) {
				return 5;
			}
			if (passwords.containsKey(email)) {
				return 3;
			}
			passwords.put(email, password);
			scores.put(email, new Object[][] { new String[SLOTS], new Long[SLOTS], new byte[SLOTS][] });
		} else if ("login".equals(action)) {
			if (password == null || !password.equals(passwords.get(email))) {
				return 7;
			}
		} else if ("resetPassword".equals(action)) {
			if (!passwords.containsKey(email)) {
				return 6;
			}
			passwords.put(email, Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36));
			return 1;
		} else if ("changePassword".equals(action)) {
			String newPassword = (String) m.get("newPassword");
			if (!passwords.containsKey(email) || !passwords.get(email).equals(m.get("currentPassword"))) {
				return 7;
			}
			if (newPassword.length() < 4) {
				return 5;
			}
			passwords.put(email, newPassword);
			return 1;
		} else {
			return 2;
		}
		if (m.get("score") != null) {
			answer.put("score", merge(scores.get(email), (Object[][]) m.get("score")));
		}
		return 1;
	}

	/* slot by slot, the union of the completed-level sets; a slot's score is their count */
	private static Object[][] merge(Object[][] table, Object[][] sent) throws IOException, ClassNotFoundException {
		for (int k = 0; k < SLOTS; k++) {
			if (sent[0][k] == null || sent[2][k] == null) {
				continue;
			}
			BitSet completed = bitSet((byte[]) sent[2][k]);
			if (table[2][k] != null) {
				completed.or(bitSet((byte[]) table[2][k]));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(completed);
			oos.close();
			table[0][k] = sent[0][k];
			table[1][k] = Long.valueOf(completed.cardinality());
			table[2][k] = bytes.toByteArray();
		}
		return table;
	}

	private static BitSet bitSet(byte[] data) throws IOException, ClassNotFoundException {
		return (BitSet) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
	}

	public static void main(String[] args) throws Exception {
		ProfileServer server = new ProfileServer(Integer.parseInt(args[0]));
		System.out.println("profile server on 127.0.0.1:" + server.port());
	}
}
