package com.melvitro.dto.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the archive's byte utilities: stream copying and the compression of stored
 * headers (zlib).
 */
public class Utilities {

	public static void copyInOut(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

	public static byte[] CompressByteArray(byte[] b) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
			zip.write(b);
		}
		return out.toByteArray();
	}

	public static byte[] UncompressByteArray(byte[] b) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyInOut(new InflaterInputStream(new ByteArrayInputStream(b)), out);
		return out.toByteArray();
	}
}
