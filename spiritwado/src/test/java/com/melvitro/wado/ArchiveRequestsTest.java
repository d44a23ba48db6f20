/*
 * Drives the servlet's ARCHIVE and FQ control requests over HTTP against the shared embedded
 * webapp, checking status codes, the version text and JSON answers. Settings are changed through
 * `WebApp.set`, which rewrites the settings file and reloads the archive configuration. Some tests
 * therefore set values back afterwards, because every test class in the JVM shares that file.
 */
package com.melvitro.wado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitro.archive.config.device.DcmDeviceCfg;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ARCHIVE and FQ control requests, through the servlet. */
public class ArchiveRequestsTest {

	@BeforeClass
	public static void start() throws Exception {
		// `start` returns at once when the server is already running, so every test class can call
		// it and all share one server.
		WebApp.start();
	}

	@Test
	public void versionAndBadRequests() throws Exception {
		WebApp.Response rsp = WebApp.get("requestType=ARCHIVE&contentType=archive/version");
		assertEquals(200, rsp.status);
		// The date part accepts day 12 or 13, and runHost must equal this machine's host name as
		// `DcmDeviceCfg` reports it.
		assertTrue(rsp.text(), rsp.text().matches("TS-3\\.3\\.0-SNAPSHOT\\.build:501 on:jenkins at:2018-Apr-1[23] \\d\\d:\\d\\d runHost:"
				+ DcmDeviceCfg.getHostname()));
		// A missing requestType, an unhandled requestType and an unknown archive contentType each
		// answer 400.
		assertEquals(400, WebApp.get("contentType=archive/version").status);
		assertEquals(400, WebApp.get("requestType=SYS_REPORT").status);
		assertEquals(400, WebApp.get("requestType=ARCHIVE&contentType=archive/other").status);
	}

	@Test
	public void forwardQueue() throws Exception {
		assertEquals(200, WebApp.get("requestType=FQ&contentType=fq/notify&fg=G1").status);
		// A lower-case requestType is accepted here too.
		assertEquals(200, WebApp.get("requestType=fq&contentType=fq/clErrStat_Research").status);
		assertEquals(400, WebApp.get("requestType=FQ&contentType=fq/other").status);
		assertEquals(200, WebApp.get("requestType=ARCHIVE&contentType=archive/reloadFq&fqGroup=G1").status);
		// reloadFq answers 200 both with and without fqGroup.
		assertEquals(200, WebApp.get("requestType=ARCHIVE&contentType=archive/reloadFq").status);
	}

	@Test
	public void reloadPutsChangedSettingsInForce() throws Exception {
		WebApp.set("ae.NEWNODE.host", "node.example");
		// These two go only into the in-memory Properties. The next `set` call writes the whole
		// Properties to the file, so all four NEWNODE keys are in force after the reload.
		WebApp.settings.setProperty("ae.NEWNODE.port", "104");
		WebApp.settings.setProperty("ae.NEWNODE.wadoUrl", "http://node.example/wado");
		WebApp.set("ae.NEWNODE.isTls", "false");
		WebApp.set("codes.Gender.M", "Maennlich");
		assertEquals(200, WebApp.get("requestType=ARCHIVE&contentType=archive/reload").status);
		assertEquals("node.example", new JSONObject(WebApp.get("requestType=ARCHIVE&contentType=archive/aetDiscovery&AET=NEWNODE").text()).getString("host"));
		// The new code mapping takes effect after sysReload. It is set back to Male and reloaded
		// at the end.
		assertEquals(200, WebApp.get("requestType=ARCHIVE&contentType=archive/sysReload").status);
		assertEquals("Maennlich", com.spirit.xds.codes.mapping.GlobalCodeMapper.getSchemeSetCodeNN(
				com.spirit.valueset.model.interfaces.SchemeSetDefinition.Gender, "M").getDisplay());
		WebApp.set("codes.Gender.M", "Male");
		assertEquals(200, WebApp.get("requestType=ARCHIVE&contentType=archive/sysReload").status);
	}

	@Test
	public void aetDiscovery() throws Exception {
		JSONObject pacs = new JSONObject(WebApp.get("requestType=ARCHIVE&contentType=archive/aetDiscovery&AET=PACS").text());
		assertEquals("PACS", pacs.getString("aet"));
		assertEquals(11113, pacs.getInt("port"));
		assertEquals(400, WebApp.get("requestType=ARCHIVE&contentType=archive/aetDiscovery").status);
		// Without AET the answer is 400; an AET that is not configured gives 500.
		assertEquals(500, WebApp.get("requestType=ARCHIVE&contentType=archive/aetDiscovery&AET=NOWHERE").status);

		String rad69 = "requestType=ARCHIVE&contentType=archive/aetDiscovery&AET=VIEWER";
		// VIEWER needs RetrieveLocationUID: without it 400, with an unknown uid 500.
		assertEquals(400, WebApp.get(rad69).status);
		assertEquals(500, WebApp.get(rad69 + "&RetrieveLocationUID=9.9.9").status);
		assertEquals("rad69://localhost:8084/xds/iti43",
				new JSONObject(WebApp.get(rad69 + "&RetrieveLocationUID=1.2.3.4.5.100").text()).getString("wadoUrl"));
		// With isTls true the wadoUrl port changes from 8084 to 8444. The finally turns it off
		// again for later tests.
		WebApp.set("ae.VIEWER.isTls", "true");
		try {
			assertEquals("rad69://localhost:8444/xds/iti43",
					new JSONObject(WebApp.get(rad69 + "&RetrieveLocationUID=1.2.3.4.5.100").text()).getString("wadoUrl"));
		} finally {
			WebApp.set("ae.VIEWER.isTls", "false");
		}
	}
}
