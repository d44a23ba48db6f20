package com.melvitro.wado;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;
import com.melvitro.wado.dcmmove.MoveQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** DICOM moves: WADO of instances the archive lacks (MoveQueue) and requestType=WADO_MOVE, through the servlet. */
public class WadoMoveTest {

	private static final String CT = "1.2.840.10008.5.1.4.1.1.2", SR = "1.2.840.10008.5.1.4.1.1.88.11";
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/** The instance file at the AE; the series is the instance UID up to its last dot, the study up to the one before. */
	private static File file(String aet, String sop) {
		String ser = sop.substring(0, sop.lastIndexOf('.'));
		return new File(System.getProperty("archive.dir"), aet + "/" + ser.substring(0, ser.lastIndexOf('.')) + "/" + ser + "/" + sop);
	}

	private static byte[] store(String sop, String sopClass) throws Exception {
		File f = file("PACS", sop);
		return WebApp.store("PACS", f.getParentFile().getParentFile().getName(), f.getParentFile().getName(), sop, sopClass);
	}

	private static String wado(String sop) {
		File f = file("PACS", sop);
		return "requestType=WADO&studyUID=" + f.getParentFile().getParentFile().getName() + "&seriesUID=" + f.getParentFile().getName()
				+ "&objectUID=" + sop + "&calledAet=PACS";
	}

	private static Future<WebApp.Response> async(String query) {
		return pool.submit(() -> WebApp.get(query));
	}

	private static void await(BooleanSupplier condition) throws Exception {
		long until = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			Thread.sleep(10);
		}
	}

	/** Waits until no move is running, so that what is not in a folder will not arrive any more. */
	private static void settle() throws Exception {
		await(() -> MoveQueue.getInstance().getActRunningMoves() == 0);
	}

	@Test
	public void wadoMovesMissingInstanceIntoArchive() throws Exception {
		store("4.1.1.1", CT);
		byte[] dcm = store("4.1.2.1", CT);
		WebApp.Response rsp = WebApp.get(wado("4.1.1.1") + "&qrlevel=IMAGE");
		assertEquals(200, rsp.status);
		assertEquals("image/jpeg", rsp.type);
		assertTrue(file("ARCHIVE", "4.1.1.1").isFile());

		// without calledAet the move comes from usedCalledAet
		String old = WebApp.settings.getProperty("usedCalledAet");
		WebApp.set("usedCalledAet", "PACS");
		try {
			rsp = WebApp.get(wado("4.1.2.1").replace("&calledAet=PACS", "") + "&qrlevel=IMAGE&contentType=application/dicom");
		} finally {
			WebApp.set("usedCalledAet", old);
		}
		assertEquals(200, rsp.status);
		assertEquals("application/dicom", rsp.type);
		assertArrayEquals(dcm, rsp.body);
		assertTrue(file("ARCHIVE", "4.1.2.1").isFile());

		// next time served from ARCHIVE: PACS no longer holds the instances
		settle();
		assertTrue(file("PACS", "4.1.1.1").delete() && file("PACS", "4.1.2.1").delete());
		rsp = WebApp.get(wado("4.1.2.1") + "&qrlevel=IMAGE&contentType=application/dicom");
		assertEquals(200, rsp.status);
		assertArrayEquals(dcm, rsp.body);
		assertEquals(200, WebApp.get(wado("4.1.1.1") + "&qrlevel=IMAGE").status);
	}

	@Test
	public void qrLevelDetectedOrConfigured() throws Exception {
		for (String sop : new String[] { "4.2.1.1", "4.2.1.2", "4.2.1.3", "4.2.2.1", "4.2.2.2", "4.2.2.3", "4.3.1.1", "4.3.2.1" }) {
			store(sop, CT);
		}
		// two requests for one series within maxWaitForQrLevelDetect: one SERIES move
		Future<WebApp.Response> a = async(wado("4.2.1.1")), b = async(wado("4.2.1.2"));
		assertEquals(200, a.get().status);
		assertEquals(200, b.get().status);
		// lone requests, one after the other: IMAGE moves
		assertEquals(200, WebApp.get(wado("4.2.2.1")).status);
		assertEquals(200, WebApp.get(wado("4.2.2.2")).status);
		settle();
		assertTrue(file("ARCHIVE", "4.2.1.3").isFile());
		assertTrue(file("ARCHIVE", "4.2.2.1").isFile());
		assertFalse(file("ARCHIVE", "4.2.2.3").exists());

		String old = WebApp.settings.getProperty("usedQRLevelIfNull");
		WebApp.set("usedQRLevelIfNull", "STUDY");
		try {
			assertEquals(200, WebApp.get(wado("4.3.1.1")).status);
		} finally {
			WebApp.set("usedQRLevelIfNull", old);
		}
		settle();
		assertTrue(file("ARCHIVE", "4.3.2.1").isFile());
	}

	/**
	 * With limit=1, requests each sop, from VIEWER if its folder holds it, else from PACS, while the
	 * move of blocker runs, held by holding the archive's lock of the file it stores; returns the
	 * answers' statuses and then the ms after letting go.
	 */
	private static long[] heldBack(String limit, String blocker, String... sops) throws Exception {
		String old = WebApp.settings.getProperty(limit);
		settle();
		WebApp.set(limit, "1");
		try {
			Future<WebApp.Response> r1;
			List<Future<WebApp.Response>> held = new ArrayList<>();
			synchronized (FLCacheInstanceWriter.lockFor(file("ARCHIVE", blocker))) {
				r1 = async(wado(blocker) + "&qrlevel=IMAGE");
				await(() -> MoveQueue.getInstance().getActRunningMoves() == 1);
				for (String sop : sops) {
					String aet = file("VIEWER", sop).isFile() ? "VIEWER" : "PACS";
					held.add(async(wado(sop).replace("=PACS", "=" + aet) + "&qrlevel=IMAGE"));
				}
				Thread.sleep(300);
				for (int i = 0; i < sops.length; i++) {
					assertFalse(limit, held.get(i).isDone());
					assertFalse(limit, file("ARCHIVE", sops[i]).exists());
				}
			}
			long t = System.currentTimeMillis();
			assertEquals(200, r1.get().status);
			long[] rsp = new long[sops.length + 1];
			for (int i = 0; i < sops.length; i++) {
				rsp[i] = held.get(i).get().status;
			}
			rsp[sops.length] = System.currentTimeMillis() - t;
			return rsp;
		} finally {
			WebApp.set(limit, old);
		}
	}

	@Test
	public void connectionLimitsHoldBackFurtherMoves() throws Exception {
		for (String limit : new String[] { "maxMoveConnects", "maxMoveConnectsClient" }) {
			String sty = "4.4." + limit.length();
			store(sty + ".1.1", CT);
			store(sty + ".2.1", CT);
			assertEquals(limit, 200, heldBack(limit, sty + ".1.1", sty + ".2.1")[0]);
		}
		// held-back moves from two AEs: each is taken from its own AE
		store("4.9.1.1", CT);
		store("4.9.2.1", CT);
		WebApp.store("VIEWER", "4.9", "4.9.3", "4.9.3.1", CT);
		assertArrayEquals(new long[] { 200, 200 }, Arrays.copyOf(heldBack("maxMoveConnects", "4.9.1.1", "4.9.2.1", "4.9.3.1"), 2));
	}

	@Test
	public void failedUidsAreAnswered() throws Exception {
		// WADO of an instance PACS lacks: 404 once the move fails, not after maxWaitTimeMil (2000)
		store("4.8.1.1", CT);
		long[] rsp = heldBack("maxMoveConnects", "4.8.1.1", "4.8.1.9");
		assertEquals(404, rsp[0]);
		assertTrue(rsp[1] + " ms", rsp[1] < 1000);
		// WADO_MOVE: the move status, then the uids not found
		store("4.8.2.1", CT);
		assertEquals("45056,4.8.2.9", WebApp.get("requestType=WADO_MOVE&calledAet=PACS&moveDst=VIEWER&qrLevel=IMAGE&uuids=4.8.2.1,4.8.2.9").text());
		assertTrue(file("VIEWER", "4.8.2.1").isFile());
	}

	@Test
	public void wadoMoveRequestMovesBetweenNodes() throws Exception {
		for (String sop : new String[] { "4.5.1.1", "4.5.1.2", "4.5.2.1" }) {
			store(sop, CT);
		}
		String move = "requestType=WADO_MOVE&calledAet=PACS&moveDst=VIEWER&qrLevel=";
		WebApp.Response rsp = WebApp.get(move + "IMAGE&uuids=4.5.1.1,4.5.2.1");
		assertEquals(200, rsp.status);
		assertEquals("0", rsp.text());
		assertTrue(file("VIEWER", "4.5.1.1").isFile());
		assertTrue(file("VIEWER", "4.5.2.1").isFile());
		assertFalse(file("VIEWER", "4.5.1.2").exists());

		assertEquals("0", WebApp.get(move + "SERIES&uuids=4.5.1").text());
		assertTrue(file("VIEWER", "4.5.1.2").isFile());
		assertEquals("43009", WebApp.get(move.replace("VIEWER", "NOWHERE") + "IMAGE&uuids=4.5.1.1").text());

		for (String q : new String[] { "qrLevel=IMAGE&calledAet=PACS&moveDst=VIEWER", "calledAet=PACS&moveDst=VIEWER&uuids=4.5.1.1",
				"qrLevel=IMAGE&moveDst=VIEWER&uuids=4.5.1.1", "qrLevel=IMAGE&calledAet=PACS&uuids=4.5.1.1",
				"qrLevel=IMAGE&calledAet=NOWHERE&moveDst=VIEWER&uuids=4.5.1.1" }) {
			assertEquals(q, 500, WebApp.get("requestType=WADO_MOVE&" + q).status);
		}
	}

	@Test
	public void fetchToLocalMovesThroughArchive() throws Exception {
		store("4.6.1.1", CT);
		store("4.6.2.1", SR);
		String move = "requestType=WADO_MOVE&useFetchToLocal=true&calledAet=PACS&moveDst=VIEWER&qrLevel=";
		assertEquals("0", WebApp.get(move + "STUDY&uuids=4.6").text());
		for (String sop : new String[] { "4.6.1.1", "4.6.2.1" }) {
			assertTrue(file("ARCHIVE", sop).isFile());
			assertTrue(file("VIEWER", sop).isFile());
		}

		// SR is left out of the fetch, so the move from ARCHIVE misses it although PACS holds it
		store("4.7.1.1", CT);
		store("4.7.1.2", SR);
		WebApp.set("WADO_MOVE_REMOVE_FIND_SOPCLASS", ".*\\.88\\.\\d+");
		try {
			assertEquals("45056,4.7.1.2", WebApp.get(move + "IMAGE&uuids=4.7.1.1,4.7.1.2").text());
		} finally {
			WebApp.set("WADO_MOVE_REMOVE_FIND_SOPCLASS", null);
		}
		settle();
		assertTrue(file("ARCHIVE", "4.7.1.1").isFile());
		assertTrue(file("VIEWER", "4.7.1.1").isFile());
		assertFalse(file("ARCHIVE", "4.7.1.2").exists());
		assertFalse(file("VIEWER", "4.7.1.2").exists());
	}
}
