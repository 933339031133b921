// Replacement for the app's taxi web API and Google's web APIs (not the real services), started
// in-process on 127.0.0.1 for tests and runs: a plain HTTP listener, a TLS listener whose
// certificate names the app's hosts, and a small proxy in front of both that the JVM's own proxy
// settings point at, so the app keeps its fixed URLs.
package com.soltania.passenger.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ReplacementServer {
	/** Every host the app's code names; all of them reach the same handlers. */
	static final String[] HOSTS = { "www.taxiservice.example", "api.taxiservice.example", "www.taxi-service.example",
			"www.ridehail.example", "ridehail.example", "www.ride-service.example", "www.ridedesk.example",
			"www.rideapp.example", "api.rides.example", "www.taxiapp.example", "www.ridehub.example",
			"maps.googleapis.com", "localhost" };
	static final File KEYSTORE = new File("target/replacement-server.p12");
	static final char[] PASSWORD = "changeit".toCharArray();
	static int httpPort, httpsPort, proxyPort;
	/** The API calls (paths) that came over plain HTTP, in order; a test reads or clears it. */
	public static final List<String> PLAIN_CALLS = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the listeners and the proxy once, and points this JVM's proxy and trust settings at them. */
	public static synchronized void start() throws Exception {
		if (proxyPort != 0) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore());
		keys.load(in, PASSWORD);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", ReplacementServer::serve);
			server.setExecutor(Executors.newCachedThreadPool(r -> daemon(r)));
			server.start();
		}
		httpPort = http.getAddress().getPort();
		httpsPort = https.getAddress().getPort();
		final ServerSocket proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				try {
					final Socket client = proxy.accept();
					daemon(() -> tunnel(client)).start();
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		proxyPort = proxy.getLocalPort();

		// The trust store: the JDK's own CAs plus this server's certificate.
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
		if (cacerts.isFile()) {
			in = new FileInputStream(cacerts);
			trust.load(in, null);
			in.close();
		} else {
			trust.load(null, null);
		}
		Certificate certificate = keys.getCertificate("api");
		trust.setCertificateEntry("replacement-server", certificate);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(clientContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", Integer.toString(proxyPort));
		}
		// As on the phone, URL.getContent() answers the body as a stream (the desktop JDK answers an
		// AWT image source for pictures, which the app's (InputStream) casts cannot take).
		try {
			java.net.URLConnection.setContentHandlerFactory(mime -> new java.net.ContentHandler() {
				public Object getContent(java.net.URLConnection c) throws java.io.IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	/** The keystore under target/, made with the JDK's keytool at the first start. */
	static File keystore() throws Exception {
		if (KEYSTORE.isFile()) {
			return KEYSTORE;
		}
		KEYSTORE.getParentFile().mkdirs();
		File made = new File(KEYSTORE.getPath() + "." + ProcessHandle.current().pid());
		String san = "SAN=ip:127.0.0.1";
		for (String host : HOSTS) {
			san += ",dns:" + host;
		}
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-keysize", "2048", "-alias", "api", "-dname", "CN=api", "-ext", san, "-validity",
				"3650", "-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass", new String(PASSWORD),
				"-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + output);
		}
		Files.move(made.toPath(), KEYSTORE.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return KEYSTORE;
	}

	/** One proxy connection: CONNECT goes to the TLS listener, a plain request (absolute URL) to the HTTP one by path. */
	static void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (head.size() < 65536 && !head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					client.close();
					return;
				}
				head.write(b);
			}
			String text = head.toString("ISO-8859-1");
			String[] line = text.substring(0, text.indexOf("\r\n")).split(" ");
			Socket server;
			// The CONNECT target is not used: every tunnel ends at the TLS listener, whatever host
			// or port was asked for, unlike a real proxy.
			if (line[0].equals("CONNECT")) {
				server = new Socket("127.0.0.1", httpsPort);
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			} else {
				// The host in the absolute URL is not used either, so every plain request reaches
				// the HTTP listener, whatever server it names.
				URI uri = new URI(line[1]);
				String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
				server = new Socket("127.0.0.1", httpPort);
				server.getOutputStream().write((line[0] + " " + path + " " + line[2]
						+ text.substring(text.indexOf("\r\n"))).getBytes("ISO-8859-1"));
			}
			final Socket s = server;
			daemon(() -> pipe(client, s)).start();
			pipe(s, client);
		} catch (Exception e) {
			try {
				client.close();
			} catch (Exception ignored) {
			}
		}
	}

	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (Exception e) {
			try {
				from.close();
				to.close();
			} catch (Exception ignored) {
			}
		}
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "replacement-server");
		t.setDaemon(true);
		return t;
	}

	/** Both listeners: /taxiapi/*.php, /taxiapi/<picture>, /maps/api/…; anything else 404. */
	static void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!(exchange instanceof HttpsExchange) && (path.endsWith(".php") || path.startsWith("/maps/api/"))) {
				PLAIN_CALLS.add(path);
			}
			Map<String, String> params = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			form(exchange.getRequestURI().getRawQuery(), params);
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params, files);
			} else {
				form(new String(body, StandardCharsets.ISO_8859_1), params);
			}
			String answer = null, contentType = "application/json; charset=UTF-8";
			byte[] bytes = null;
			if (path.startsWith("/taxiapi/") && path.endsWith(".php")) {
				answer = TaxiApi.handle(path.substring(9), params, files);
			} else if (path.startsWith("/taxiapi/")) {
				bytes = TaxiApi.image(path.substring(9));
				contentType = bytes != null && bytes.length > 0 && bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
			} else if (path.startsWith("/maps/api/")) {
				answer = GoogleApis.answer(path, params);
			}
			if (answer != null) {
				bytes = answer.getBytes(StandardCharsets.UTF_8);
			}
			int code = bytes == null ? 404 : 200;
			if (bytes == null) {
				bytes = "Not found".getBytes(StandardCharsets.UTF_8);
				contentType = "text/plain";
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(code, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	static void form(String text, Map<String, String> params) throws Exception {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			params.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** multipart/form-data: text parts into params, file parts (with a filename) into files by their name. */
	static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0 || !part.substring(0, split).contains(" name=\"")) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			int n = headers.indexOf(" name=\"") + 7;
			String name = headers.substring(n, headers.indexOf('"', n));
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=\"")) {
				files.put(name, bytes);
			} else {
				params.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}
}
