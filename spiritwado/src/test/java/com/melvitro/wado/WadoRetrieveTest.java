/*
 * Retrieves instances written straight into the ARCHIVE folder through WADO requests. It checks
 * content negotiation, scaling, the header-only answer, error statuses and the series cache. Tests
 * that switch off useDcmMove or shorten seriesCacheTimeMil reset them in finally, since settings
 * are shared through `WebApp`.
 */
package com.melvitro.wado;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** WADO retrieval of instances the local archive holds, through the servlet. */
public class WadoRetrieveTest {

	private static final String CT = "1.2.840.10008.5.1.4.1.1.2";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/**
	 * Asserts a 200 JPEG answer and returns the decoded image width, which shows whether rows
	 * scaling was applied.
	 */
	private static int width(WebApp.Response rsp) throws Exception {
		assertEquals(200, rsp.status);
		assertEquals("image/jpeg", rsp.type);
		return ImageIO.read(new ByteArrayInputStream(rsp.body)).getWidth();
	}

	@Test
	public void contentTypes() throws Exception {
		byte[] file = WebApp.store("ARCHIVE", "3.1", "3.1.1", "3.1.1.1", CT);
		WebApp.store("ARCHIVE", "3.1", "3.1.1", "3.1.1.2", CT);
		String q = "requestType=WADO&studyUID=3.1&seriesUID=3.1.1&objectUID=3.1.1.1";

		// Unscaled the JPEG is 512 wide; rows=256 gives width 256.
		assertEquals(512, width(WebApp.get(q)));
		assertEquals(256, width(WebApp.get(q + "&rows=256&frameNumber=1")));
		// These two contentType lists still produce a JPEG. The next request, with anonymize=yes,
		// returns the unchanged stored file as a .dcm attachment.
		assertEquals(512, width(WebApp.get(q + "&contentType=application/dicom&transferSyntax=1.2.840.10008.1.2.4.50,p.l.a.i.n.j.p.g")));
		assertEquals(512, width(WebApp.get(q + "&contentType=application/dicom,image/jpeg")));

		WebApp.Response dicom = WebApp.get(q + "&contentType=image/jpeg,application/dicom&anonymize=yes");
		assertEquals("application/dicom", dicom.type);
		assertEquals("attachment; filename=\"3.1.1.1.dcm\"", dicom.disposition);
		assertArrayEquals(file, dicom.body);

		WebApp.Response header = WebApp.get(q + "&contentType=application/dicom_header");
		assertEquals("application/dicom_header", header.type);
		// The header answer is the file minus its last 76 bytes. Those bytes are the pixel data
		// element from `WebApp.store`: 4 bytes of tag, 2 of VR, 2 reserved, 4 of length and 64 of
		// value, so 4+2+2+4+64 = 76.
		assertArrayEquals(Arrays.copyOf(file, file.length - 76), header.body);
	}

	@Test
	public void missingAndUnknownInstances() throws Exception {
		// With useDcmMove off, an absent object or study answers 404. A missing studyUID,
		// seriesUID or objectUID answers 400.
		WebApp.set("useDcmMove", "false");
		try {
			assertEquals(404, WebApp.get("requestType=WADO&studyUID=3.1&seriesUID=3.1.1&objectUID=3.1.1.9").status);
			assertEquals(404, WebApp.get("requestType=WADO&contentType=application/dicom&studyUID=3.9&seriesUID=3.9.1&objectUID=3.9.1.1").status);
			assertEquals(400, WebApp.get("requestType=WADO&seriesUID=3.1.1&objectUID=3.1.1.1").status);
			assertEquals(400, WebApp.get("requestType=WADO&studyUID=3.1&objectUID=3.1.1.1").status);
			assertEquals(400, WebApp.get("requestType=WADO&contentType=application/dicom&studyUID=3.1&seriesUID=3.1.1").status);
		} finally {
			WebApp.set("useDcmMove", "true");
		}
	}

	@Test
	public void instanceAddedToCachedSeriesIsFoundOnceCacheTimePassed() throws Exception {
		WebApp.set("useDcmMove", "false");
		WebApp.set("seriesCacheTimeMil", "500");
		try {
			String q = "requestType=WADO&contentType=application/dicom&studyUID=3.2&seriesUID=3.2.1&objectUID=";
			WebApp.store("ARCHIVE", "3.2", "3.2.1", "3.2.1.1", CT);
			assertEquals(200, WebApp.get(q + "3.2.1.1").status);
			WebApp.store("ARCHIVE", "3.2", "3.2.1", "3.2.1.2", CT);
			// The first request cached the series for 500 ms, so the newly written instance is not
			// found yet. Sleeping 600 ms outlasts that cache time.
			assertEquals(404, WebApp.get(q + "3.2.1.2").status);
			Thread.sleep(600);
			assertEquals(200, WebApp.get(q + "3.2.1.2").status);
		} finally {
			WebApp.set("useDcmMove", "true");
			// The cache time is reset to 60000 ms.
			WebApp.set("seriesCacheTimeMil", "60000");
		}
	}
}
