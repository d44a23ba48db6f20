package com.spirit.hl7v2.protocol;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ca.uhn.hl7v2.llp.HL7Reader;

/**
 * Stand-in for the maker's HL7 reader: the whole message of the stream, with the MLLP start byte
 * (0x0B) and end bytes (0x1C 0x0D) taken off where it has them.
 */
public class TmedLLPReader implements HL7Reader {

	private InputStream in;
	private final ArchiveLogMessage log;

	public TmedLLPReader(InputStream in, ArchiveLogMessage log) {
		this.in = in;
		this.log = log;
	}

	public String read() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c != 0x0B && c != 0x1C) {
				out.write(c);
			}
		}
		String msg = out.toString();
		if (log != null) {
			log.addInfo("TmedLLPReader read " + msg.length() + " characters");
		}
		return msg;
	}

	@Override
	public String getMessage() throws IOException {
		return read();
	}

	@Override
	public void setInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
