/*
 * Runs command-line mains with standard output captured and checks the printed text. It covers the
 * release info in text mode, and the URL encoder's output for a small HL7 file written to the
 * working directory first.
 */
import static org.junit.Assert.assertTrue;

import brinotec.AppReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** The command-line tools. */
public class ToolsTest {

	/**
	 * Standard output is swapped for an in-memory stream during the run. The finally restores the
	 * previous stream even when main throws, so later output is not lost.
	 */
	private static String run(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void releaseInfoAsText() {
		String text = run(() -> {
			try {
				AppReleaseInfo.main(new String[] { "-t" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		for (String value : new String[] { "BrinoTec", "TS-3.3.0-SNAPSHOT", "501", "20180412-2221", "jenkins", "Acme Medical GmbH.", "office@vendor.example" }) {
			assertTrue(value + " in " + text, text.contains(value));
		}
	}

	@Test
	public void urlEncoderPrintsEncodedAndDecodedText() throws Exception {
		// The file is written under this name in the working directory before the main runs, and
		// deleted in the finally whatever the outcome.
		File f = new File("T02Test1.dat");
		Files.write(f.toPath(), "MSH|^~\\&|A B\r".getBytes());
		try {
			String text = run(() -> {
				try {
					UrlEncoderMain.main(new String[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// Follows URL encoding: '|' becomes %7C, '^' %5E, space '+' and the carriage return
			// %0D.
			assertTrue(text, text.contains("encoded buffer START :\n\n\nMSH%7C%5E%7E%5C%26%7CA+B%0D\n"));
			assertTrue(text, text.endsWith("\n\nMSH|^~\\&|A B\r\n"));
		} finally {
			f.delete();
		}
	}
}
