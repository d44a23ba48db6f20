package com.melvitro.writer;

import com.melvitro.dto.base.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Category;

/**
 * Stand-in for the archive's dataset writer: writes the stored object as it is. Transcoding to
 * the asked transfer syntaxes and anonymizing are the archive's codec and are not rebuilt; they
 * are only logged.
 */
public class DatasetWriter {

	private final boolean anonymize;
	private final boolean useTsxOrdering;
	private Category sysLog = Category.getInstance(DatasetWriter.class.getName());

	public DatasetWriter(boolean anonymize, boolean useTsxOrdering, boolean b) {
		this.anonymize = anonymize;
		this.useTsxOrdering = useTsxOrdering;
	}

	public void writeTo(File f, OutputStream out, String transferSyntaxList) throws Exception {
		sysLog.info("writeTo " + f.getName() + " anonymize:" + anonymize + " useTsxOrdering:" + useTsxOrdering + " transferSyntax:" + transferSyntaxList);
		try (InputStream in = new FileInputStream(f)) {
			Utilities.copyInOut(in, out);
		}
	}
}
