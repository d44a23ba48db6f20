/*
 * Serves one HTTP endpoint that dispatches on the requestType parameter to DICOM image retrieval
 * (WADO), a DICOM move (WADO_MOVE), forward-queue control (FQ), archive administration (ARCHIVE)
 * and HL7 v2 receipt. GET requests are handled exactly like POST. For WADO the contentType list is
 * reduced to one type by string2List and getPrefContentType, while FQ and ARCHIVE require
 * contentType to equal one of the constants exactly, case included. Exceptions from the branches
 * reach the single catch at the end of doPost, which logs them and sends an HTTP error status.
 */
package com.melvitro.wado;

import com.spirit.releaseinfo.ReleaseInfo;
import com.spirit.system.SpiritSysManag;
import com.spirit.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.hl7.util.PixHL7ServerReloader;
import com.melvitro.hl7.util.PixUpdateHL7ServerReloader;
import com.melvitro.log.base.Action;

import config.AeDataMap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class WADOServlet extends HttpServlet {
	public static final String CONTENT_TYPE_JPEG                        = "image/jpeg";
	public static final String CONTENT_TYPE_DICOM                       = "application/dicom";
	public static final String CONTENT_TYPE_DICOM_MOVE                  = "application/dicommove";
	public static final String CONTENT_TYPE_DICOM_HEADER                = "application/dicom_header";

	public static final String CONTENT_TYPE_FQ_NOTIFY                   = "fq/notify";
	public static final String CONTENT_TYPE_FQ_CLEAR_ERR_RESEARCH       = "fq/clErrStat_Research";

	public static final String CONTENT_TYPE_ARCHIVE_VERSION              = "archive/version";
	public static final String CONTENT_TYPE_ARCHIVE_RELOAD              = "archive/reload";
	public static final String CONTENT_TYPE_ARCHIVE_RELOAD_FQ           = "archive/reloadFq";
	public static final String CONTENT_TYPE_ARCHIVE_SYS_RELOAD          = "archive/sysReload";

	public static final String CONTENT_TYPE_ARCHIVE_AET_DISCOVERY       = "archive/aetDiscovery";



	private Category sysLog = Category.getInstance("spirit.archive.WADO");

	static {
		try {
			// Runs once when the class is loaded; a failure is rethrown unchecked, so class
			// initialization fails with an ExceptionInInitializerError and no request is handled.
			DtoGroupUtil.init(new DtoCreatorFacArchive());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response ) {
		sysLog.debug( "doGet ....");
		// GET carries the same parameters, so it reuses the POST dispatch unchanged.
		doPost(request, response);
	}

	public void doPost(final HttpServletRequest request, final HttpServletResponse response ) {
		sysLog.debug("doPost ....");
		try {
			// Kept only for the log lines below, so each entry shows the caller's host and
			// address.
			String protocol = "protocol:"+request.getProtocol()+
					", sndFrom:("+request.getRemoteHost()+
					" / "+request.getRemoteAddr()+")";
			// Without requestType no branch can be chosen, so the request fails early with 400
			// instead of a NullPointerException on toUpperCase.
			if(request.getParameter("requestType") == null)  throw new WadoException(HttpServletResponse.SC_BAD_REQUEST,  "missing requestType parameter");

			// Upper-casing and trimming make the match case-insensitive and ignore surrounding
			// blanks, e.g. " wado" selects this branch.
			if(request.getParameter("requestType").toUpperCase().trim().equals("WADO")) {
				// contentType may list several comma-separated types; a missing parameter yields
				// null, which getPrefContentType turns into JPEG.
				String contentType = getPrefContentType(string2List(request.getParameter("contentType"),","));
				sysLog.info("doPost RqT:WADO ----------------------> contentType:"+contentType +" -> "+protocol);
				if(CONTENT_TYPE_JPEG.equals( contentType)){
					WadoHandler.instance().jpgContent2(request, response);
				} else if(CONTENT_TYPE_DICOM.equals( contentType)){
					WadoHandler.instance().dicomContent(request, response);
				} else if(CONTENT_TYPE_DICOM_HEADER.equals( contentType)){
					WadoHandler.instance().dicomheaderContent(request, response);
				} else {
					throw new WadoException(HttpServletResponse.SC_BAD_REQUEST,  "invalid contentType parameter FqT:WADO");
				}
			} else if(request.getParameter("requestType").toUpperCase().trim().equals("WADO_MOVE")) {
				// The constructor does all the work, including writing the response body; its
				// exceptions fall through to the catch below.
				new WadoMove(request, response);
			} else if(request.getParameter("requestType").toUpperCase().trim().equals("FQ")) {
				String contentType = request.getParameter("contentType");
				sysLog.info("doPost RqT:FQ -> contentType:"+contentType +" -> "+protocol);
				if(CONTENT_TYPE_FQ_NOTIFY.equals( contentType)){
					String fg = request.getParameter("fg");
					ForwardManag.getInstance().notify(fg);
				} else if(CONTENT_TYPE_FQ_CLEAR_ERR_RESEARCH.equals( contentType)){
					ForwardManag.getInstance().clearErrorStatusAndResearch();
				} else {
					throw new WadoException(HttpServletResponse.SC_BAD_REQUEST,  "invalid contentType parameter for FqT:FQ");
				}
			}
			else if(request.getParameter("requestType").toUpperCase().trim().equals("ARCHIVE")) {
				String contentType = request.getParameter("contentType");
				sysLog.info("doPost RqT:Archive -> contentType:"+contentType +" -> "+protocol);
				if(CONTENT_TYPE_ARCHIVE_VERSION.equals( contentType)){
					// The release-info class is loaded by name at run time; if it is absent or not
					// a ReleaseInfo, the resulting exception is answered with 500.
					Class clazz = Class.forName("tmedarchive.AppReleaseInfo");
					ReleaseInfo relInfo = (ReleaseInfo)clazz.newInstance();
					String host = relInfo.getBuildHost();
					// Keeps the build host up to the first blank, e.g. "host1 extra" becomes
					// "host1".
					if(host.indexOf(" ")!=-1) host = host.substring(0, host.indexOf(" "));
					// A new SimpleDateFormat per request, since that class is not safe to share
					// between concurrent requests.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm");
					String version = relInfo.getVersion()+".build:"+relInfo.getBuildNumber()+" on:"+
							host+" at:"+sdf.format(relInfo.getBuildDate())+" runHost:"+DcmDeviceCfg.getHostname();
					sysLog.info("doPost RqT:Archive -> versionInfo:"+version);
					try {
						response.getOutputStream().write(version.getBytes());
					} finally {
						// Closing in finally ends the response even when the write fails.
						response.getOutputStream().close();
					}
				} else if(CONTENT_TYPE_ARCHIVE_RELOAD.equals( contentType)){
					sysLog.info("doPost RqT:Archive -> contentType:"+contentType +" -> "+protocol);
					TMEDDicomService.getInstance().reloadConfiguration(false);
				} else if( CONTENT_TYPE_ARCHIVE_RELOAD_FQ.equals( contentType)){
					sysLog.info("doPost RqT:ArchiveFq -> contentType:"+contentType +" -> "+protocol);
					// Declared outside the try so the finally block can write whatever the branch
					// recorded.
					ArchiveLogMessage log = null;
					try {
						String fqGroupToReload = request.getParameter("fqGroup");
						// With fqGroup only that group is refreshed; without it the whole forward
						// queue is stopped and then started again, in that order.
						if(fqGroupToReload != null) {
							log = new ArchiveLogMessage(new Action( "RELOAD_FQ_GR"), "calling FQ refreshGroup for :"+fqGroupToReload);
							log.addInfo( "calling FQ refreshGroup for :"+fqGroupToReload);
							ForwardManag.getInstance().refreshGroup(fqGroupToReload, log);
							log.addInfo( "FQ refreshGroup done for :"+fqGroupToReload);
						} else {
							log = new ArchiveLogMessage( new Action("RELOAD_FQ"), "reload forward queue");
							log.addInfo( "start to reload forward queue");
							log.addInfo( "calling FQ stop");
							ForwardManag.getInstance().stop(log);
							log.addInfo( "calling FQ start");
							ForwardManag.getInstance().start(log);
							log.addInfo( "FQ start done");
						}
					} catch (Throwable e) {
						log.addError( "Error reload ForwardQueue :"+e.getMessage(), e);
						// Any Throwable is wrapped so the outer catch still reports it, as a 500
						// response.
						throw new Exception(e);
					} finally {
						log.log();
					}
				}
				else if(CONTENT_TYPE_ARCHIVE_AET_DISCOVERY.equals( contentType)){
					String aet = request.getParameter("AET");
					// A missing or empty AET is answered with 400 before anything is written.
					if(aet == null || aet.length() ==0) throw new WadoException(HttpServletResponse.SC_BAD_REQUEST,  "missing 'AET' attribute");

					try {
						// The body is the JSON for the requested AE, written with the platform
						// default charset.
						response.getOutputStream().write(AeDataMap.toJSON(aet).getBytes());
					} finally {
						response.getOutputStream().close();
					}
				}
				else if(CONTENT_TYPE_ARCHIVE_SYS_RELOAD.equals( contentType)){
					sysLog.info("doPost RqT:Archive -> contentType:"+contentType +" -> "+protocol);
					ArchiveLogMessage log = new ArchiveLogMessage( new Action("SysReload"), "try to reload archive SystemTree");

					try {
						// The reload steps run in this order; an exception skips the remaining
						// ones and is answered with 500, while the finally block still writes the
						// log.
						GlobalCodeMapper.reloadCodeMapper();
						SpiritSysManag.reInit(log);
						new PixHL7ServerReloader().cfgReload();
						new PixUpdateHL7ServerReloader().cfgReload();
					} finally {
						log.log();
					}
				} else {
					throw new WadoException(HttpServletResponse.SC_BAD_REQUEST,  "invalid contentType parameter for FqT:FQ");
				}
			}
			else if(request.getParameter("requestType").toUpperCase().trim().equals("HL7_V2_RECEIVE") ) {
				try {
					Hl7V2Receiver receiver = new Hl7V2Receiver();
					receiver.handleHl7(request, response);
				} catch (Exception e) {
					// On failure the HL7 caller gets an XML status with code 500 in the body; the
					// exception is rethrown so the outer catch logs it too.
					response.getOutputStream().write(createCiscoRsp(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage()).getBytes());
					throw e;
				} finally {
					// The stream is closed whether the receiver succeeded or failed.
					response.getOutputStream().close();
				}
			} else {
				throw new WadoException(HttpServletResponse.SC_BAD_REQUEST,  "invalid requestType parameter '"
						+request.getParameter("requestType")+"' (use WADO or SYS_REPORT or Archive or HL7_SUBMIT or WADO_MOVE)");
			}
		} catch (Exception e) {
			ArchiveLogMessage log = new ArchiveLogMessage(new Action("WADO-ERROR"), e.getMessage());
			log.addError("wado error",e);
			try {
				// A WadoException carries its own HTTP status; any other exception becomes 500
				// with its message.
				if(e instanceof WadoException ) response.sendError(((WadoException)e).code, ((WadoException)e).getMessage());
				else response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			} catch (IOException | IllegalStateException e1) {
				// sendError throws IllegalStateException once the response is committed, e.g.
				// after a branch has already written and closed the output stream; that case is
				// only logged.
				log.addError("error on response.sendError",e1);
			}
			log.log();
			e.printStackTrace();
		}
	}


	/**
	 * Splits the string at the given delimiters into a list of trimmed tokens.
	 * Returns null for a null string.
	 */
	private List string2List(String s, String delim) {
		if(s==null) return null;
		// StringTokenizer skips empty tokens, so "a,,b" gives two entries; trimming lets
		// "image/jpeg, application/dicom" match the constants.
		java.util.StringTokenizer st = new java.util.StringTokenizer(s, delim);
		java.util.List l = new java.util.ArrayList();
		while(st.hasMoreTokens()){
			l.add(st.nextToken().trim());
		}
		return l;
	}

	/**
	 * Returns the supported content type listed last in the given list,
	 * JPEG if none or no list is given.
	 */
	private String getPrefContentType(List contentTypes) {
		if(contentTypes==null) return CONTENT_TYPE_JPEG;
		int idxJpeg = contentTypes.indexOf(CONTENT_TYPE_JPEG);
		int idxDicom = contentTypes.indexOf(CONTENT_TYPE_DICOM);
		int idxDicomHeader = contentTypes.indexOf(CONTENT_TYPE_DICOM_HEADER );
		// indexOf gives -1 for absent types, so the latest position wins: for [image/jpeg,
		// application/dicom] the indexes are jpeg 0, dicom 1, header -1 and DICOM is returned; if
		// none is present all are -1 and JPEG is returned.
		if(idxDicom > idxJpeg && idxDicom > idxDicomHeader ) return CONTENT_TYPE_DICOM;
		else if(idxDicomHeader > idxJpeg && idxDicomHeader > idxDicom ) return CONTENT_TYPE_DICOM_HEADER;
		else return CONTENT_TYPE_JPEG;
	}

	/**
	 * Builds the XML status body used for HL7 replies; a null message is escaped to null and
	 * concatenated as the text "null".
	 */
	public String createCiscoRsp(int rspCode, String rspMsg) {
		return "<Response>\n"+
		"<Status>\n"+
		"<StatusCode>"+rspCode+"</StatusCode>\n"+
		"<StatusMessage>"+escapeXml(rspMsg)+"</StatusMessage>\n"+
		"</Status>\n"+
		"</Response>\n";
	}

	// escapes XML markup characters; null stays null
	private static String escapeXml(String s) {
		if(s==null) return null;
		// The ampersand is replaced first so the entities added afterwards are not escaped again,
		// e.g. "a<b&c" becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
