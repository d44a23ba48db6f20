package com.spirit.hl7v2.protocol;

import java.io.IOException;
import java.io.OutputStream;

import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.MinLLPWriter;

/**
 * Stand-in for the maker's HL7 writer: writes the message in MLLP framing.
 */
public class TmedLLPWriter extends MinLLPWriter {

	public TmedLLPWriter(OutputStream out) throws IOException {
		super(out);
	}

	public void write(String message) throws LLPException, IOException {
		writeMessage(message);
	}
}
