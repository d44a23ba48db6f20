package com.spirit.hl7v2.protocol;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.HL7Writer;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.LowerLayerProtocol;

/**
 * Stand-in for the maker's HL7 lower layer protocol: MLLP framing, taken off by its reader (which
 * also takes unframed messages) and put on by its writer.
 */
public class TmedLowerLayerProtocol extends LowerLayerProtocol {

	private ArchiveLogMessage log;

	public void setLog(ArchiveLogMessage log) {
		this.log = log;
	}

	@Override
	public HL7Reader getReader(InputStream in) throws LLPException {
		return new TmedLLPReader(in, log);
	}

	@Override
	public HL7Writer getWriter(OutputStream out) throws LLPException {
		try {
			return new TmedLLPWriter(out);
		} catch (IOException e) {
			throw new LLPException("cannot write to the stream", e);
		}
	}
}
