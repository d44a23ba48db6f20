package com.melvitro.wado;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Pattern;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

/** HL7_V2_RECEIVE through the servlet: HL7 v2 messages by each transfer type, Cisco XML turned into an MDM^T02. */
public class Hl7ReceiveTest {

	private static final String RECEIVE = "requestType=HL7_V2_RECEIVE&transferType=";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void everyTransferTypeAnswersTheAck() throws Exception {
		String b64 = b64(adt("ADT^A01", "UB64"));
		assertTrue(b64, b64.contains("+") && b64.contains("/"));
		assertAck(WebApp.get(RECEIVE + "urlPlain&data=" + enc(adt("ADT^A01", "UPLAIN"))), "AA", "UPLAIN");
		assertAck(WebApp.get(RECEIVE + "urlBase64&data=" + enc(b64)), "AA", "UB64");
		// '+' and '/' left as %2B and %2F after the container decoded the URL
		assertAck(WebApp.get(RECEIVE + "urlBase64&data=" + enc(b64.replace("+", "%2B").replace("/", "%2F"))), "AA", "UB64");
		assertAck(WebApp.send(RECEIVE + "headerBase64", Map.of("data", b64(adt("ADT^A01", "HB64"))), null), "AA", "HB64");
		assertAck(WebApp.send(RECEIVE + "headerPlain", Map.of("data", enc(adt("ADT^A01", "HPLAIN"))), null), "AA", "HPLAIN");
		Map<String, String> hl7 = Map.of("Content-Type", "application/hl7-v2");
		assertAck(WebApp.send(RECEIVE + "inputstream", hl7, adt("ADT^A01", "RAW").getBytes(UTF_8)), "AA", "RAW");
		assertAck(WebApp.send(RECEIVE + "inputstream", hl7, ("\u000b" + adt("ADT^A01", "MLLP") + "\u001c\r").getBytes(UTF_8)), "AA", "MLLP");
	}

	@Test
	public void typeWithoutAdapterOrBadRequestAnswersAnError() throws Exception {
		assertAck(WebApp.get(RECEIVE + "urlPlain&data=" + enc(adt("ADT^A08", "A08"))), "AE", "A08");
		String data = "&data=" + enc(adt("ADT^A01", "X"));
		assertCiscoError(WebApp.get("requestType=HL7_V2_RECEIVE" + data), "missing transferType argument");
		assertCiscoError(WebApp.get(RECEIVE + "ftp" + data), "unknow transferType :ftp");
		assertCiscoError(WebApp.get(RECEIVE + "urlPlain"), "missing data argument");
	}

	@Test
	public void ciscoXmlBecomesMdmOfThePatient() throws Exception {
		String xml = sample();
		Terser mdm = new Terser(receiveCisco(xml));
		assertEquals("MDM^T02", mdm.get("/MSH-9-1") + "^" + mdm.get("/MSH-9-2"));
		assertEquals("CISCO_VITALS|CISCO_WARD", mdm.get("/MSH-3") + "|" + mdm.get("/MSH-4"));
		assertEquals("4711|1.2.3.4.5.300", mdm.get("/PID-3-1") + "|" + mdm.get("/PID-3-4-2"));
		assertEquals("Muster^Max", mdm.get("/PID-5-1") + "^" + mdm.get("/PID-5-2"));
		assertEquals("Vital signs", mdm.get("/TXA-16"));
		assertEquals("Vital signs", mdm.get("/OBXNTE(0)/OBX-5"));
		assertEquals("text/xml", mdm.get("/OBXNTE(1)/OBX-5"));
		assertEquals("urn:cisco:vitalsigns^1.2.3.4.5.200^Vital Signs",
				mdm.get("/OBXNTE(2)/OBX-5-1") + "^" + mdm.get("/OBXNTE(2)/OBX-5-2") + "^" + mdm.get("/OBXNTE(2)/OBX-5-3"));
		assertEquals("6|ED", mdm.get("/OBXNTE(5)/OBX-1") + "|" + mdm.get("/OBXNTE(5)/OBX-2"));
		assertEquals(xml.replace("</HL7Message>", "<ext>\n<effectiveTime value=\"T\"/>\n"
				+ code("confidentiality", "N", "2.16.840.1.113883.5.25", "Confidentiality", "normal")
				+ code("administrativeGender", "M", "2.16.840.1.113883.5.1", "AdministrativeGender", "Male")
				+ code("maritalStatus", "M", "2.16.840.1.113883.5.2", "MaritalStatus", "Married")
				+ code("religiousAffiliation", "CAT", "2.16.840.1.113883.5.1076", "ReligiousAffiliation", "Roman Catholic")
				+ code("race", "2106-3", "2.16.840.1.113883.5.104", "Race", "White")
				+ code("country", "AT", "1.0.3166.1.2.2", "Countries", "Austria")
				+ code("state", "AT-9", "1.0.3166.2", "GeoAdminUnits", "Wien") + "</ext>\n\n</HL7Message>"), document(mdm));

		// the sending application from <MSH.2> when there is no <MSH.2.1>
		mdm = new Terser(receiveCisco(xml.replace("<MSH.2><MSH.2.1>CISCO_VITALS</MSH.2.1></MSH.2>", "<MSH.2>CISCO_LAB</MSH.2>").replace("4711", "4712")));
		assertEquals("CISCO_LAB", mdm.get("/MSH-3"));
		assertEquals("4712|Erika", mdm.get("/PID-3-1") + "|" + mdm.get("/PID-5-2"));
		assertTrue(document(mdm), document(mdm).contains(code("administrativeGender", "F", "2.16.840.1.113883.5.1", "AdministrativeGender", "Female")));
	}

	@Test
	public void ciscoXmlOfUnknownFacilityOrPatientAnswersAnError() throws Exception {
		String xml = sample();
		assertCiscoError(cisco(xml.replace("CISCO_WARD", "OTHER_WARD")), "found NO CodeItem for sndFac :OTHER_WARD");
		assertCiscoError(cisco(xml.replace("4711", "4799")), "Not exact one patient found with :4799^");
		assertCiscoError(cisco(xml.replace("<PID.3>4711</PID.3>", "")), "No <PID.3> found");
	}

	private static String adt(String type, String controlId) {
		return "MSH|^~\\&|APP|FAC|REC|RFAC|20240101120000||" + type + "|" + controlId + "|P|2.5\rEVN|A01|20240101120000\r"
				+ "PID|||4711^^^&1.2.3.4.5.300&ISO||Muster^Max???\rPV1||I";
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
	}

	private static String sample() throws Exception {
		return new String(Hl7ReceiveTest.class.getResourceAsStream("/Vital-Signs-to-EMR-001.xml").readAllBytes(), UTF_8);
	}

	private static WebApp.Response cisco(String xml) throws Exception {
		return WebApp.get(RECEIVE + "urlPlain&msgSpecification=cisco&data=" + enc(xml));
	}

	/** Sends the Cisco XML; the MDM it was turned into, as the adapter handler logged it, which the answer acknowledges. */
	private static Message receiveCisco(String xml) throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger logger = Logger.getLogger("spirit.archive.Hl7V2Receiver_handleHl7");
		logger.addAppender(appender);
		WebApp.Response rsp;
		try {
			rsp = cisco(xml);
		} finally {
			logger.removeAppender(appender);
		}
		String text = log.toString();
		int at = text.indexOf("MDM_T02 handed to");
		assertTrue(rsp.text() + text, at >= 0);
		int start = text.indexOf("\nMSH|", at) + 1;
		Message mdm = new GenericParser().parse(text.substring(start, text.indexOf('\n', start)));
		assertAck(rsp, "AA", new Terser(mdm).get("/MSH-10"));
		return mdm;
	}

	/** The document of the MDM's OBX 6, its effectiveTime value replaced by T. */
	private static String document(Terser mdm) throws Exception {
		return new String(Base64.getDecoder().decode(mdm.get("/OBXNTE(5)/OBX-5-5")), UTF_8)
				.replaceFirst("<effectiveTime value=\"\\d{14}[+-]\\d{4}\"/>", "<effectiveTime value=\"T\"/>");
	}

	private static String code(String tag, String code, String system, String systemName, String display) {
		return "<" + tag + "Code code=\"" + code + "\" codeSystem=\"" + system + "\" codeSystemName=\"" + systemName
				+ "\" displayName=\"" + display + "\"/>\n";
	}

	private static void assertAck(WebApp.Response rsp, String code, String controlId) throws Exception {
		assertEquals(rsp.text(), 200, rsp.status);
		Terser ack = new Terser(new GenericParser().parse(rsp.text()));
		assertEquals(rsp.text(), code + "|" + controlId, ack.get("/MSA-1") + "|" + ack.get("/MSA-2"));
	}

	/** A 500 answer with the Cisco XML status 500 and a message containing the text. */
	private static void assertCiscoError(WebApp.Response rsp, String message) {
		assertEquals(rsp.text(), 500, rsp.status);
		assertTrue(rsp.text(), rsp.text().matches("<Response>\n<Status>\n<StatusCode>500</StatusCode>\n<StatusMessage>[^\n]*"
				+ Pattern.quote(message) + "[^\n]*</StatusMessage>\n</Status>\n</Response>\n"));
	}
}
