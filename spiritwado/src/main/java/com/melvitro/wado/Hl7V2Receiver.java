/*
 * Accepts an HL7 v2 message over HTTP, runs it through the adapter handler and writes the encoded
 * HL7 response back to the caller. handleHl7 pulls the raw bytes out of the request using the
 * encoding named by the transferType parameter. It passes them to correctAndHandleHl7Msg, which
 * reads one message through the lower-layer protocol reader and dispatches it by its MSH-9 type.
 * When msgSpecification is "cisco", the bytes are XML rather than HL7; correctCiscoHl7 first
 * rebuilds them as an MDM T02 message. That message carries the PDQ-resolved patient and has
 * TXA/OBX segments appended, and the XML, extended with coded patient demographics by
 * addExtXmlData, is embedded Base64-encoded in the last OBX. main is a standalone test client that
 * posts a local XML file to this receiver.
 */
package com.melvitro.wado;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.adapter.config.SpiritHl7Forward;
import com.spirit.adapter.mapping.mdmss.Hl7Mapper;
import com.spirit.adapter.util.Hl7PatId;
import com.spirit.adapter.util.PdqUtil;
import com.spirit.codesystem.model.CSDefinition;
import com.spirit.hl7v2.protocol.TmedLLPReader;
import com.spirit.hl7v2.protocol.TmedLLPWriter;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.spirit.valueset.model.interfaces.Code;
import com.spirit.valueset.model.interfaces.SchemeSetDefinition;
import com.spirit.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.applications.pdq.PDQuery;
import com.melvitro.hl7.util.AdtMsgBuilder;
import com.melvitro.hl7.util.HL7QueryResult;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public class Hl7V2Receiver {

	/**
	 * The MIME decoder skips characters outside the Base64 alphabet, such as line breaks in
	 * wrapped input, while the basic encoder emits one unbroken line, so the embedded document
	 * stays inside a single OBX field.
	 */
	private Base64.Decoder decoder = Base64.getMimeDecoder();
	private Base64.Encoder encoder = Base64.getEncoder();

	/**
	 * Byte 13 is a carriage return, the HL7 v2 segment separator, used to end each template
	 * segment.
	 */
	private static String lineDelim = new String(new byte[] { 13 });
	/**
	 * Segment template for the cisco path, filled in correctCiscoHl7 with replaceAll: $SUBJECT
	 * occurs twice (TXA and the first OBX) and both are replaced, and $BUFFER receives the Base64
	 * XML document in the ED field of the last OBX.
	 */
	private static String dummyOBX = "TXA||||||||||||||||$SUBJECT||||||L"+lineDelim+
									 "OBX|1|ST|^SUBJECT||$SUBJECT||||||F"+lineDelim+
									 "OBX|2|ST|^MIME||$MIME_TYPE||||||F"+lineDelim+
									 "OBX|3|CE|^FORMATCODE||$FORM_CODE.node^$FORM_CODE.schema^$FORM_CODE.value||||||F"+lineDelim+
									 "OBX|4|CE|^LANGUAGECODE||de^Deutsch^ISO639-1||||||F"+lineDelim+
				                     "OBX|5|NM|^NUMBLOCKS||00001||||||F"+lineDelim+
				                     "OBX|6|ED|^DOCBLOCK|00001|^AD^Octet-stream^Base64CiscoXmlToCda^$BUFFER||||||F"+lineDelim;

	/**
	 * The same connection name is used to look up the forward configuration for MDM_T02 and is
	 * passed to the adapter handler as the receiving connection.
	 */
	private static String HL7NwcName = "Hl7V2ReceiverServlet";
	
	/**
	 * Transfer type values are matched case-insensitively against the transferType request
	 * parameter.
	 */
	private static final String TransferType_UrlBase64 = "urlBase64";
	private static final String TransferType_UrlPlain = "urlPlain";
	private static final String TransferType_HeaderBase64 = "headerBase64";
	private static final String TransferType_HeaderPlain = "headerPlain";
	private static final String TransferType_InputStream = "inputstream";

	
	/**
	 * Reads the message bytes from the query parameter, header or body named by transferType, then
	 * processes them and writes the response. Any missing argument or unknown type throws before
	 * processing starts; the log entry is flushed in every case.
	 */
	public void handleHl7(HttpServletRequest request, HttpServletResponse resp) throws Exception {
	        
		ArchiveLogMessage log = new ArchiveLogMessage(new Action( "Hl7V2Receiver_handleHl7" ),
	        										  "from :"+request.getRemoteHost() );
		try {		
	        long stop = System.currentTimeMillis();

	        // Optional; only the value "cisco", in any letter case, switches on the XML-to-MDM
	        // conversion.
	        String msg_specification = request.getParameter("msgSpecification");

			log.addInfo("start to read from Input .......");

	        String transfer = request.getParameter("transferType");
	        
	        if (transfer == null)
	        	 throw new Exception("Hl7V2Receiver handleHl7 -> missing transferType argument in URL");
	        	
	    	log.addInfo( "used tranferType :"+transfer );
	
	        byte[] b = null;
	        
	        if (transfer.equalsIgnoreCase(TransferType_UrlPlain)) {
	        	String data = request.getParameter("data");
	        	if (data == null || data.length() == 0) throw new Exception("Hl7V2Receiver handleHl7 -> TransferType_UrlPlain is used, but missing data argument");	   
	        	// The container has already URL-decoded the parameter; the bytes use the platform
	        	// default charset.
	        	b = data.getBytes();
	        
	        } else if (transfer.equalsIgnoreCase(TransferType_UrlBase64)) {
	        	String data = request.getParameter("data");
	        	if (data == null || data.length() == 0) throw new Exception("Hl7V2Receiver handleHl7 -> TransferType_UrlBase64 is used, but missing data argument");	   

	            // '+' and '/' (both used by Base64) may still arrive as %2B and %2F, restore them
	        	data = data.replaceAll( "%2B", "+");     
	        	data = data.replaceAll( "%2F", "/");     
	        	
	        	log.addInfo("start to decode Base64 buffer, len :"+data.length());
	        	// Malformed Base64, for example wrong padding, makes decode throw
	        	// IllegalArgumentException, which propagates to the caller.
	        	b = decoder.decode(data);	        	

	        } else if (transfer.equalsIgnoreCase(TransferType_HeaderBase64)) {
	        	
	        	// Header variants read an HTTP header named "data", not a query parameter, and get
	        	// no %2B/%2F restoration.
	        	String data = request.getHeader("data");
	        	if (data == null || data.length() == 0) throw new Exception("Hl7V2Receiver handleHl7 -> TransferType_HeaderBase64 is used, but missing data argument");	   

	        	log.addInfo("start to decode Base64 buffer, len :"+data.length());
	        	b = decoder.decode(data);	        	

	        } else if (transfer.equalsIgnoreCase(TransferType_HeaderPlain)) {
	        	
	        	String data = request.getHeader("data");
	        	if (data == null || data.length() == 0) throw new Exception("Hl7V2Receiver handleHl7 -> TransferType_HeaderPlain is used, but missing data argument");	   

	        	// The header value is URL-decoded as UTF-8 and then turned into bytes with the
	        	// platform default charset.
	        	b = URLDecoder.decode(data, "UTF-8").getBytes();

	        } else if (transfer.equalsIgnoreCase(TransferType_InputStream)) {
	        	log.addInfo("start to read from request.InputStream..");
	        	ServletInputStream inputStream = request.getInputStream();
	        	ByteArrayOutputStream out = new ByteArrayOutputStream();

	        	// The array serves first as a 2048-byte read buffer and is then replaced by the
	        	// complete body; the loop reads until end of stream (-1).
	        	b = new byte[2048];
	        	int readL = 0;
	        	while ((readL = inputStream.read(b)) != -1)   {
	        		out.write(b, 0, readL);  	        		
	        	}
	        	b = out.toByteArray();
	        } else {
	        	throw new Exception("Hl7V2Receiver handleHl7 -> unknow transferType :"+transfer);
	        }
        
	        // The full message text is only built when FINE logging is enabled.
	        if (log.shouldLog(Level.FINE)) {
	        	log.addFine( "received Hl7 file :");
	        	log.addFine( new String(b));
	        }
	        	
        	
	        // Despite its name, stop holds the start time, so the difference is the elapsed
	        // milliseconds.
	        log.addInfo( "read from Input :"+b.length+" bytes, in :"+(System.currentTimeMillis()-stop));
	
	        // The response is written straight to the servlet output stream; no content type is
	        // set here.
	        correctAndHandleHl7Msg(b, resp.getOutputStream(), log, msg_specification);
	        
	        log.addInfo("read from Input & correctAndHandleHl7Msg :"+b.length+" bytes, in :"+(System.currentTimeMillis()-stop));
		} finally {
			log.log();			
		}

	} 

	/**
	 * Turns the received bytes into an HL7 Message, lets Hl7AdapterHandler process it and writes
	 * the encoded response to out. For cisco input the bytes are replaced by the converted MDM
	 * message before parsing.
	 */
	private void correctAndHandleHl7Msg( byte[] b, OutputStream out, ArchiveLogMessage log, String msg_specification ) throws Exception {
        log.addInfo("correctAndHandleHl7Msg ............");
        GenericParser parser = new GenericParser();

        // cisco messages arrive as XML and are first turned into an HL7 MDM message
        if (msg_specification != null && msg_specification.equalsIgnoreCase("cisco" )) {
        	long stop = System.currentTimeMillis();
        	b = correctCiscoHl7(b, log);

        	log.addInfo( "correctCiscoHl7 in :"+(System.currentTimeMillis()-stop));
        	
        }

        long stop = System.currentTimeMillis();

        // A new protocol instance per call; its reader removes the lower-layer framing from the
        // input bytes.
        TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();

        // readHl7Msg closes the ByteArrayInputStream when it finishes.
        Message msg = readHl7Msg(llp, parser, new ByteArrayInputStream(b), log);
        
        log.addInfo( "readHl7Msg in :"+(System.currentTimeMillis()-stop));
        
        Terser teIn = new Terser(msg);
        // Message code and trigger event joined by an underscore; for example MDM and T02 give
        // "MDM_T02".
        String msgType = teIn.get("/MSH-9-1")+"_"+teIn.get("/MSH-9-2");
        
        log.addInfo("found msgType :"+msgType);
        
        stop = System.currentTimeMillis();

        com.spirit.adapter.util.Hl7AdapterHandler handler = new com.spirit.adapter.util.Hl7AdapterHandler(TMEDDicomService.getInstance());

        Message rsp = handler.processMessage(msg, HL7NwcName, msgType, log, true);

        log.addInfo("Hl7V2Receiver.processMessage - parse RSP :"+parser.encode(rsp));
        
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    	TmedLLPWriter writer = (TmedLLPWriter) llp.getWriter(outBuffer);
    	
        String str = parser.encode(rsp);
        
        writer.write( str );         
        
        log.addInfo("respond with message :"+str);
 
        // The client receives the plain encoded response bytes in the platform default charset,
        // without lower-layer framing.
        out.write(str.getBytes());
        
        log.addInfo("Hl7V2Receiver.processMessage in :"+(System.currentTimeMillis()-stop));

	
	}

	/**
	 * Converts a cisco XML message into HL7 MDM T02 text. The patient id from <PID.3> is resolved
	 * by a PDQ query in the facility's mapped domain, an MDM message is built for the single
	 * matching patient, and the filled TXA/OBX template is appended with the extended XML embedded
	 * as Base64.
	 */
	private byte[] correctCiscoHl7(byte[] b, ArchiveLogMessage log) throws Exception {
		
	
		String ciscoXml = new String(b);

		if (log.shouldLog(Level.FINE)) {
	        log.addFine( "received XML message from CISCO ......");
	        log.addFine(ciscoXml);
		}
		
		String msgType = "MDM_T02";
		
		// <MSH.2.1> is optional; only when it is absent is <MSH.2> read, and that one throws if
		// its tags are missing.
		String sndApp = extractTagFromCiscoMessage(ciscoXml, "<MSH.2.1>", "</MSH.2.1>", true);
		
		if (sndApp == null) {
	        log.addInfo( "SndApp from <MSH.2.1> is null, try to read from <MSH.2> ...");

			sndApp = extractTagFromCiscoMessage(ciscoXml, "<MSH.2>", "</MSH.2>", false);
			// A value containing "/>" means <MSH.2> holds a nested empty element rather than plain
			// text, so it is rejected.
			if (sndApp != null && sndApp.indexOf("/>") != -1) throw new Exception("SndApp from </MSH.2> contains '/>'");
		}
		
		// Both lookups throw when their tags are absent, since ignoreIfNotFound is false.
		String sndFac = extractTagFromCiscoMessage(ciscoXml, "<MSH.3>", "</MSH.3>", false);

		String patID = extractTagFromCiscoMessage(ciscoXml, "<PID.3>", "</PID.3>", false);
		
		if (sndFac == null) throw new Exception("No sndFac found in cisco message (<MSH.3> sndFacXy </MSH.3>");
		if (sndApp == null) throw new Exception("No sndApp found in cisco message (<MSH.2.1> sndFacXy </MSH.2.1>");
		if (patID  == null) throw new Exception("No patID found in cisco message (<PID.3> patIDXy </PID.3>");

		{	//limit the scope of my variables
			log.addInfo("found patID '"+patID+"', sndFac '"+sndFac+"' in cisco messge, try to find Adapter for connectionName '"+HL7NwcName+"', msgType 'MDM_T02' .....");

			// Exactly one forward entry must exist for this connection and MDM_T02. It supplies
			// the PIX query configuration, the sending names and the MDM-to-XDS mapping
			// configuration used below.
			ArrayList listHl7Fw = TMEDDicomService.getInstance().getHl7ForwardMapFor(HL7NwcName, msgType);
			
			if (listHl7Fw == null)
				throw new Exception("listHl7Adapter is null for connection >"+HL7NwcName+" and msg >"+msgType);

			if (listHl7Fw.size() != 1)
				throw new Exception("Not exact one adapter found for connectionName '"+HL7NwcName+"', msgType 'MDM_T02', found :"+listHl7Fw.size());

			SpiritHl7Forward hl7Fw = (SpiritHl7Forward) listHl7Fw.get(0);
			
			Hl7PatId pid = new Hl7PatId();
			pid.setPatId(patID);
			// The sending facility code is mapped through the FacilityGDAIMapping scheme set, and
			// the mapped value becomes the assigning domain of the patient id sent to PDQ.
			String sndFacDisplay = TMEDDicomService.generalSchemeSetSystem().schemeSet(SchemeSetDefinition.FacilityGDAIMapping).getCode(sndFac).getValue();
			if (sndFacDisplay != null && sndFacDisplay.equals(""))  
				throw new Exception("found NO CodeItem for sndFac :"+sndFac+", sndFac must be mapped in facility codeList to domainID");
			pid.setDomainId(sndFacDisplay);
			
			log.addInfo("Hl7PatId for PDQ :"+pid);
			
			// The PDQ query uses the adapter's sending application and facility; exactly one
			// patient must come back, otherwise the count is reported in the exception.
			HL7QueryResult result = PdqUtil.getPatientsFromPdq(log, hl7Fw.getAdapt().getPixQueryCfg(), pid, hl7Fw.getAdapt().getSndAppName(), hl7Fw.getAdapt().getSndFacility(), PDQuery.PDQ_ALGORITHM_NOPIX);
			DtoBase[] dtos = result.getDtos();
			
			if (dtos.length != 1) throw new Exception("Not exact one patient found with :"+pid+", foundPats :"+dtos.length);
			
			PixPatientDto pixPatDto = (PixPatientDto) dtos[0];
			pixPatDto.setLastUpdtateTime(null);

			if (log.shouldLog(Level.FINE)) {
		        log.addFine( "Patient From PDQ (PDQ_ALGORITHM_NOPIX) :");
		        log.addFine( pixPatDto.toStringDto(true, true));
			}

			// The message is built with sndApp/sndFac as sender and the translated receiving
			// application and facility from the PIX query configuration.
			Message msg = AdtMsgBuilder.buildMdmMsg( pixPatDto, "T02", sndApp, sndFac, hl7Fw.getAdapt().getPixQueryCfg().getAppNameTranslated(), hl7Fw.getAdapt().getPixQueryCfg().getRecFacTranslated());
			GenericParser parser = new GenericParser();
			
			String msgStr = parser.encode(msg);
			
			String obxTmp = dummyOBX;

			// Mapping keys are resolved against the freshly built message; appending "" turns a
			// null result into the text "null" in the segment.
			Hl7Mapper mapper = new Hl7Mapper(log, msg, hl7Fw.getMdmXdsMappingCfg() ); 
			
			obxTmp = obxTmp.replaceAll("\\$SUBJECT", 		  mapper.getValueForKey("cisco.OBX.SUBJECT")+"");
			obxTmp = obxTmp.replaceAll("\\$MIME_TYPE", 		  mapper.getValueForKey("cisco.OBX.MIME_TYPE")+"");
			obxTmp = obxTmp.replaceAll("\\$FORM_CODE.node",   mapper.getValueForKey("cisco.OBX.FORM_CODE.node")+"");
			obxTmp = obxTmp.replaceAll("\\$FORM_CODE.schema", mapper.getValueForKey("cisco.OBX.FORM_CODE.schema")+"");
			obxTmp = obxTmp.replaceAll("\\$FORM_CODE.value",  mapper.getValueForKey("cisco.OBX.FORM_CODE.value")+"");
			
			// The <ext> demographics block is inserted before the XML is Base64-encoded, so it
			// travels inside the document.
			ciscoXml = addExtXmlData(mapper, log, pixPatDto, ciscoXml );
			
			String docP = encoder.encodeToString(ciscoXml.getBytes());
			obxTmp = obxTmp.replaceAll("\\$BUFFER",	docP);

            msgStr = msgStr + obxTmp;

            // trim removes the carriage return that ends the last template segment, along with any
            // leading whitespace.
            return msgStr.trim().getBytes();
		}
	
	}
	

	/**
	 * Builds an <ext> element with the current time and one coded element each for
	 * confidentiality, gender, marital status, religion, race, country and state, then inserts it
	 * into the XML. A null source value contributes an empty string. The first five use strict
	 * lookup (errorIfMapNotFound true), while country and state fall back to placeholder code
	 * systems.
	 */
	private String addExtXmlData(Hl7Mapper hl7Mapper, ArchiveLogMessage log, PixPatientDto pixPatDto, String ciscoXml) throws Exception {
		
		// The confidentiality value comes from the mapping configuration, not from the patient
		// record.
		String confCode = (String) hl7Mapper.getValueForKey("dm.ConfidentialityCode.node");
		if (confCode != null) {
			confCode = fillCodeLine(SchemeSetDefinition.ConfidentialityCode, confCode, log, 
									"<confidentialityCode code=\"$CODE\" codeSystem=\"$SYSTEM\" codeSystemName=\"$SYSTEM_NAME\" displayName=\"$DISPLAY\"/>\n", true); // confCodeLine 
		} else {
			confCode = "";
		}
		
		String gender = pixPatDto.getSex();
		if (gender != null) {
			gender = fillCodeLine(SchemeSetDefinition.Gender, gender, log, 
					"<administrativeGenderCode code=\"$CODE\" codeSystem=\"$SYSTEM\" codeSystemName=\"$SYSTEM_NAME\" displayName=\"$DISPLAY\"/>\n", true); // genderLine 
		} else {
			gender = "";
		}
		
		String maritalStat = pixPatDto.getMaritalStatus(); 
		if (maritalStat != null) { 
			maritalStat = fillCodeLine(SchemeSetDefinition.MaritalStatus, maritalStat, log, 
									   "<maritalStatusCode code=\"$CODE\" codeSystem=\"$SYSTEM\" codeSystemName=\"$SYSTEM_NAME\" displayName=\"$DISPLAY\"/>\n", true); // maritalStatLine 
		} else { 
			maritalStat = "";
		}
		
		String religion = pixPatDto.getReligion(); 
		if (religion != null) {
			religion = fillCodeLine(SchemeSetDefinition.Religion, religion, log, 
									"<religiousAffiliationCode code=\"$CODE\" codeSystem=\"$SYSTEM\" codeSystemName=\"$SYSTEM_NAME\" displayName=\"$DISPLAY\"/>\n", true); // religionLine 
		} else { 
			religion = ""; 
		}

		String race = pixPatDto.getRace();
		if (race != null) {
			race = fillCodeLine(SchemeSetDefinition.Race, race, log, 
					"<raceCode code=\"$CODE\" codeSystem=\"$SYSTEM\" codeSystemName=\"$SYSTEM_NAME\" displayName=\"$DISPLAY\"/>\n", true); // raceLine 
		} else { 
			race = ""; 
		}
		
		String country = pixPatDto.getCountry(); 
		if (country != null) {
			country = fillCodeLine(SchemeSetDefinition.Countries, country, log, 
					"<countryCode code=\"$CODE\" codeSystem=\"$SYSTEM\" codeSystemName=\"$SYSTEM_NAME\" displayName=\"$DISPLAY\"/>\n", false); // countryLine 
		} else { 
			country = ""; 
		}

		String state = pixPatDto.getState(); 
		// State needs the country as well, because the code type is "stateCode_" plus the country;
		// for example, country AT gives "stateCode_AT" in GeoAdminUnits.
		if (state != null && pixPatDto.getCountry() != null ) { 
			state = fillCodeLine( "stateCode_"+pixPatDto.getCountry(), CSDefinition.GeoAdminUnits, state, log, 
							 "<stateCode code=\"$CODE\" codeSystem=\"$SYSTEM\" codeSystemName=\"$SYSTEM_NAME\" displayName=\"$DISPLAY\"/>\n", false); // stateLine 
		} else { 
			state = ""; 
		}
		
		String s = "<ext>\n" +
					"<effectiveTime value=\""+createDateTimeStrg()+"\"/>\n"+ 
					confCode +
		            gender+
		            maritalStat+
		            religion+
		            race+
		            country+
		            state+
					"</ext>\n";
		
		// The block goes before the first closing </HL7Message> tag; without that tag, the XML
		// comes back unchanged.
		ciscoXml = ciscoXml.replaceFirst("</HL7Message>", s+"\n</HL7Message>");
		
		return ciscoXml;
	}


	/**
	 * Fills one code element template from a code system and explicit code type.
	 * errorIfMapNotFound selects getSchemeSetCodeNN instead of getSchemeSetCode. $SYSTEM must be
	 * replaced before $SYSTEM_NAME: replaceFirst hits the first "$SYSTEM" text, which in every
	 * template is the codeSystem attribute. In the reverse order it would consume the prefix of
	 * $SYSTEM_NAME.
	 */
	private String fillCodeLine(	String 			 codeType,
									CSDefinition 	 csDef,
									String 			 value,
									ArchiveLogMessage log,
									String 			 codeLine,
									boolean 		 errorIfMapNotFound) throws Exception {
		log.addInfo("fillCodeLine "+codeType+" / "+csDef+" / "+value);
		Code code = null;
		if (errorIfMapNotFound) {
			code = GlobalCodeMapper.getSchemeSetCodeNN(csDef, codeType, value);
		} else {
			code = GlobalCodeMapper.getSchemeSetCode(csDef, codeType, value);
		}
		if (code != null) {
			codeLine = codeLine.replaceFirst("\\$CODE", 	    value);
			codeLine = codeLine.replaceFirst("\\$SYSTEM",       code.codeSystem().code());
			codeLine = codeLine.replaceFirst("\\$SYSTEM_NAME",  code.codeSystem().name());
			codeLine = codeLine.replaceFirst("\\$DISPLAY",      code.getDisplay());
		} else {
			// Without a code, $CODE and $DISPLAY both get the raw value, and the system attributes
			// get fixed unknown markers.
			codeLine = codeLine.replaceFirst("\\$CODE", 	    value);
			codeLine = codeLine.replaceFirst("\\$SYSTEM", 		"unknownCodeSystem");
			codeLine = codeLine.replaceFirst("\\$SYSTEM_NAME",  "unknownCodeSystemName");
			codeLine = codeLine.replaceFirst("\\$DISPLAY", 	    value);
		}
		return codeLine;
	}


	/**
	 * Same filling as the other overload, but keyed by a scheme set definition. The lenient path
	 * derives the code system from it and uses its enum name as the code type.
	 */
	private String fillCodeLine( SchemeSetDefinition codeType,
								   String 			   value,
								   ArchiveLogMessage   log,
								   String 			   codeLine,
								   boolean 			   errorIfMapNotFound) throws Exception {
		log.addInfo("fillCodeLine "+codeType+" / "+value);
		Code code = null;
		if (errorIfMapNotFound) {
			code = GlobalCodeMapper.getSchemeSetCodeNN(codeType, value);
		} else {
			code = GlobalCodeMapper.getSchemeSetCode(codeType.getCSDefinition(), codeType.name(), value);
		}
		if (code != null) {
			codeLine = codeLine.replaceFirst("\\$CODE", 	    value);
			codeLine = codeLine.replaceFirst("\\$SYSTEM",       code.codeSystem().code());
			codeLine = codeLine.replaceFirst("\\$SYSTEM_NAME",  code.codeSystem().name());
			codeLine = codeLine.replaceFirst("\\$DISPLAY",      code.getDisplay());
		} else {
			codeLine = codeLine.replaceFirst("\\$CODE", 	    value);
			codeLine = codeLine.replaceFirst("\\$SYSTEM", 	    "unknownCodeSystem");
			codeLine = codeLine.replaceFirst("\\$SYSTEM_NAME",  "unknownCodeSystemName");
			codeLine = codeLine.replaceFirst("\\$DISPLAY", 	    value);
		}
		return codeLine;
	}
	
	
	/**
	 * Current time formatted as yyyyMMddHHmmss plus the zone offset, such as +0100. A new
	 * SimpleDateFormat is created per call because that class is not thread-safe.
	 */
	public static String createDateTimeStrg() {
		Date d = java.util.Calendar.getInstance().getTime();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssZ");
		return df.format(d);
	}

	/**
	 * Returns the text between the first start tag and the first end tag; for example,
	 * "<PID.3>123</PID.3>" gives "123". The end tag is searched from the start of the message, so
	 * if it occurs before the start tag, substring throws. A missing tag returns null or throws,
	 * depending on ignoreIfNotFound.
	 */
	private String extractTagFromCiscoMessage( 	String 		 message, 
												String 		 startTag,
												String 		 endTag,
												boolean      ignoreIfNotFound	) throws Exception {
		int startIdx = message.indexOf(startTag);
		int endIdx   = message.indexOf(endTag);
		if (startIdx == -1) {
			if (ignoreIfNotFound) return null;
			throw new Exception("No "+startTag+" found in cisco message");
		}
		if (endIdx == -1) {
			if (ignoreIfNotFound) return null;
			throw new Exception("No "+endTag+" found in cisco message");
		}
		
		return message.substring(startIdx+startTag.length(), endIdx);
		
	}
	
	/**
	 * Reads one framed message from the stream, trims surrounding whitespace and parses it; the
	 * input stream is closed even if reading or parsing fails.
	 */
	private Message readHl7Msg(TmedLowerLayerProtocol llp, GenericParser parser, InputStream in, ArchiveLogMessage log) throws Exception {
		try {
			llp.setLog(log);
	    	TmedLLPReader reader = (TmedLLPReader) llp.getReader(in);
	    	
	    	String str = reader.read();

	    	str = str.trim();
	    	
	        return parser.parse(str);
		} finally {
			if (in != null) in.close();
		}
	}
	
	/**
	 * Test client that reads an XML file from the working directory, URL-encodes it into the data
	 * parameter with transferType urlPlain and msgSpecification cisco, posts an empty body and
	 * prints the response.
	 */
	public static void main( String[] args) {
		File f = new File("Vital-Signs-to-EMR-001.xml");
		
		try {
			FileInputStream fIn = new FileInputStream(f);
			// The whole file is read with a single read call into an array sized by the file
			// length.
			byte[] bb = new byte[(int) f.length()];
			fIn.read(bb);
			fIn.close();

			new ArchiveLogMessage(new Action( "Hl7V2Receiver_handleHl7" ),
								  "from :SampleUserTest" );

	    	String xmlUrlEncoded = URLEncoder.encode(new String(bb), "UTF-8");
	
	        System.out.println("data :"+xmlUrlEncoded);
	
	        String url = "http://localhost:8081/SpiritWADO/wado?requestType=HL7_V2_RECEIVE&msgSpecification=cisco&transferType=urlPlain&data="+xmlUrlEncoded;

	        System.out.println("connect to URL :"+url);
	        
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");					        		
		        
			con.setRequestProperty("Content-type", "text/xml");		        

			System.out.println("read Vital-Signs file and send ........");

			// The body is empty because the payload travels in the query string.
			InputStream 	  in 	= new ByteArrayInputStream(new byte[0]);
			OutputStream 	  out 	= con.getOutputStream();		
			
			try {        
				Utilities.copyInOut(in, out);
			    
		        System.out.println("start to getInputStream ..... ");
	        
		        InputStream    inRes   = con.getInputStream();
		        
		        System.out.println("end getInputStream ..... ");
		        
		        ByteArrayOutputStream outRes = new ByteArrayOutputStream();
		        
		        System.out.println("start copyInOut ..... ");
		        
		        Utilities.copyInOut(inRes, outRes);
		        
		        System.out.println("MyRsp :");
		        String rspStr = new String(outRes.toByteArray()); 
			       
		        System.out.println(rspStr);

		        int resCode = con.getResponseCode();

		        // Success is judged only by the "<StatusMessage>Successful<" marker in the
		        // response text; the response code appears only in the error message.
		        if (rspStr == null || rspStr.indexOf("<StatusMessage>Successful<") == -1)
				        throw new Exception("sendHttp rspCode != 200 ("+resCode+") , msg :"+con.getResponseMessage()+", rspStr :\n"+rspStr);
		        
		        System.out.println("success ........");				        
		        
				out.flush();						

	        } finally {
			        
	        	if (out != null) out.close();
	            if (in  != null) in.close();
	        }

		} catch (Exception e) {
			e.printStackTrace();
		}
        	
	}	
}
