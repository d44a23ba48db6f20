/*
 * Starts the webapp from src/main/webapp once per JVM in an embedded Jetty on a free port and
 * sends it HTTP requests. System properties point the archive at a temporary settings file and
 * data folder. Settings are kept in a shared Properties; `set` rewrites the whole file from it and
 * reloads the archive configuration, so a change stays in force for later tests until set again.
 * `store` writes minimal DICOM files into the folder layout the archive reads.
 */
package com.melvitro.wado;

import com.melvitro.archive.config.device.DcmDeviceCfg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the webapp (its web.xml) once in an embedded Jetty on a free port, over a temporary
 * archive folder and settings file, and sends it requests.
 */
class WebApp {

	/**
	 * Assigned by `start`; `set` and `store` rely on `start` having run.
	 */
	static File dir;
	static final Properties settings = new Properties();
	private static Server server;
	private static int port;

	static synchronized void start() throws Exception {
		// Synchronized with an early return, so concurrent callers get exactly one server.
		if (server != null) {
			return;
		}
		dir = Files.createTempDirectory("spiritwado").toFile();
		settings.load(WebApp.class.getResourceAsStream("/archive.properties"));
		// Set before the server starts, so the webapp finds them when it loads.
		System.setProperty("archive.cfg", new File(dir, "archive.properties").getPath());
		System.setProperty("archive.dir", new File(dir, "data").getPath());
		set("maxWaitTimeMil", "2000");
		// Port 0 lets Jetty pick a free port, which is read back from the connector once started.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/SpiritWADO"));
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Writes the setting to the settings file (null removes it) and has the archive read it. */
	static void set(String key, String value) throws Exception {
		if (value == null) {
			settings.remove(key);
		} else {
			settings.setProperty(key, value);
		}
		// The whole Properties is stored each time, so keys put into `settings` directly are
		// written along with this one.
		try (OutputStream out = new FileOutputStream(new File(dir, "archive.properties"))) {
			settings.store(out, null);
		}
		DcmDeviceCfg.getInstance().reload();
	}

	static Response get(String query) throws Exception {
		return send(query, Map.of(), null);
	}

	static Response send(String query, Map<String, String> headers, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/SpiritWADO/wado?" + query).openConnection();
		headers.forEach(con::setRequestProperty);
		if (body != null) {
			con.setDoOutput(true);
			con.getOutputStream().write(body);
		}
		Response rsp = new Response();
		rsp.status = con.getResponseCode();
		rsp.type = con.getContentType();
		rsp.disposition = con.getHeaderField("Content-Disposition");
		// Bodies of 4xx and 5xx answers are read from the error stream instead of the input
		// stream. When it is null the body is empty.
		InputStream in = rsp.status < 400 ? con.getInputStream() : con.getErrorStream();
		rsp.body = in == null ? new byte[0] : in.readAllBytes();
		return rsp;
	}

	static class Response {
		int status;
		String type;
		String disposition;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Stores a DICOM instance (meta header with SOP class and explicit VR little endian, dataset
	 * with the UIDs, pixel data) at the AE, as the archive lays it out; returns the file's bytes.
	 */
	static byte[] store(String aet, String study, String series, String sop, String sopClass) throws Exception {
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		element(meta, 0x0002, 0x0002, "UI", sopClass);
		element(meta, 0x0002, 0x0003, "UI", sop);
		element(meta, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// A 128-byte zero preamble and "DICM" come first. Then the group length element
		// (0002,0000) follows, with VR UL, a 2-byte length of 4 and the meta size as its value.
		file.write(new byte[128]);
		file.write("DICM".getBytes(StandardCharsets.US_ASCII));
		file.write(new byte[] { 2, 0, 0, 0, 'U', 'L', 4, 0 });
		file.write(le(meta.size(), 4));
		meta.writeTo(file);
		element(file, 0x0008, 0x0016, "UI", sopClass);
		element(file, 0x0008, 0x0018, "UI", sop);
		element(file, 0x0020, 0x000D, "UI", study);
		element(file, 0x0020, 0x000E, "UI", series);
		// Pixel data (7FE0,0010) as OW: 2 reserved bytes, then a 4-byte length of 64.
		file.write(new byte[] { (byte) 0xE0, 0x7F, 0x10, 0, 'O', 'W', 0, 0 });
		file.write(le(64, 4));
		file.write(new byte[64]);
		// The layout is aet/study/series/sop under archive.dir.
		File f = new File(new File(System.getProperty("archive.dir")), aet + "/" + study + "/" + series + "/" + sop);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), file.toByteArray());
		return file.toByteArray();
	}

	private static void element(ByteArrayOutputStream out, int group, int elem, String vr, String value) throws Exception {
		// Odd-length values get a NUL pad to even length; "3.1" (3 bytes) is written as 4 bytes
		// with length 4.
		byte[] v = (value.length() % 2 == 0 ? value : value + "\0").getBytes(StandardCharsets.US_ASCII);
		out.write(le(group, 2));
		out.write(le(elem, 2));
		out.write(vr.getBytes(StandardCharsets.US_ASCII));
		out.write(le(v.length, 2));
		out.write(v);
	}

	/**
	 * Little-endian, lowest byte first: le(0x0002, 2) gives 02 00, and le(260, 4) gives 04 01 00
	 * 00.
	 */
	private static byte[] le(int value, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) (value >>> (8 * i));
		}
		return b;
	}
}
