/*
 * Serves WADO-style HTTP requests for DICOM objects as a JPEG rendering, the full DICOM file or
 * the stored DICOM header. jpgContent2 and dicomContent first resolve the request's study, series
 * and object UIDs to a FileLocationDto through getDicomFileLocation. That method tries the
 * instance cache first and falls back to a DICOM move only when the configuration enables it. File
 * access then runs inside FLCacheInstanceWriter.syncForRead, where an FLCacheInstanceReader
 * callback does the actual rendering or streaming. Failures surface as WadoException carrying the
 * HTTP status to answer with.
 */
package com.melvitro.wado;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.wado.WadoCfg;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.cache.DcmHeaderInstanceDbCache;
import com.melvitro.dto.cache.FLInstanceDbCache;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.DcmHeaderDto;
import com.melvitro.token.session.IconCreator;
import com.melvitro.util.flreadwrite.FLCacheInstanceReader;
import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;
import com.melvitro.wado.dcmmove.MoveInstance;
import com.melvitro.wado.dcmmove.MoveQueue;
import com.melvitro.writer.DatasetWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class WadoHandler
{
	/**
	 * Eagerly created shared handler; its only instance field is the logger, so one object serves
	 * every request.
	 */
	private static WadoHandler		instance			= new WadoHandler();
	/**
	 * Frame used when the request has no parsable frameNumber; dicomContent always passes it.
	 */
	private static int				DEFAULT_frameNumber	= 0;
	/**
	 * 64 KiB copy buffer for sendDICOMFile.
	 */
	private static final int		BUF_LEN				= 65536;
	private Category				sysLog				= Category.getInstance(WadoHandler.class.getName());

	public static WadoHandler instance()
	{
		return instance;
	}

	/**
	 * Renders one frame as a JPEG no larger than the requested box and writes it as the whole
	 * response body, closing the output stream afterwards.
	 */
	public void jpgContent2(final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		long stopAll = System.currentTimeMillis();
		int iconMaxWidth = 0;
		int iconMaxHeight = 0;
		// A missing or non-numeric parameter leaves the value at 0, which the fallbacks below
		// replace.
		try
		{
			iconMaxWidth = Integer.parseInt(request.getParameter("rows"));
		}
		catch (Exception ex)
		{
		}
		try
		{
			iconMaxHeight = Integer.parseInt(request.getParameter("columns"));
		}
		catch (Exception ex)
		{
		}
		// Each side borrows the other when it is not positive: rows=200 with no columns gives
		// 200x200, rows=300 with columns=-1 gives 300x300, and neither given gives 512x512.
		if (iconMaxWidth <= 0)
			iconMaxWidth = iconMaxHeight;
		if (iconMaxHeight <= 0)
			iconMaxHeight = iconMaxWidth;
		if (iconMaxHeight <= 0 && iconMaxWidth <= 0)
		{
			iconMaxHeight = 512;
			iconMaxWidth = 512;
		}
		int frameNumber = DEFAULT_frameNumber;
		try
		{
			frameNumber = Integer.parseInt(request.getParameter("frameNumber"));
		}
		catch (Exception ex)
		{
		}
		// Missing UIDs or an unfound object already throw here, so serDir is null only if a
		// location comes back without a directory.
		FileLocationDto flDto = getDicomFileLocation(request, response, frameNumber);
		long getFlIn = System.currentTimeMillis() - stopAll;
		File serDir = null;
		if (flDto != null)
			serDir = flDto.toDir();
		final String instanceUID = request.getParameter("objectUID");
		response.setHeader("Expires", "0");
		response.setContentType("image/jpeg");
		long readDoneIn = System.currentTimeMillis();
		long writeDoneIn = 0;
		if (serDir != null)
		{
			byte[] icon = null;
			// With a temporary holder ID the icon is built inside syncForRead, so IconCreator
			// reads the file f handed to the callback under the writer's synchronization.
			if (flDto.getFileLocationTmpHolderID() != null)
			{
				if (sysLog.isDebugEnabled())
					sysLog.debug("jpgContent (FLCacheInstanceReader) -> serDir >" + serDir.getAbsolutePath() + ", iconMaxWidth >" + iconMaxWidth + ", iconMaxHeight >" + iconMaxHeight + ",instanceUID >" + instanceUID + ", frameNumber >" + frameNumber);
				// The anonymous reader can only capture final locals, hence these copies.
				final File seDir = serDir;
				final int iw = iconMaxWidth, ih = iconMaxHeight, fn = frameNumber;
				FLCacheInstanceReader reader = new FLCacheInstanceReader()
				{
					@Override
					public byte[] read(File f) throws Exception
					{
						return new IconCreator().getIcon(seDir, iw, ih, instanceUID, fn, false, f);
					}
				};
				icon = (byte[]) FLCacheInstanceWriter.syncForRead(reader, serDir, instanceUID, flDto.getFileLocationTmpHolderID());
				// readDoneIn starts as a timestamp and is turned into an elapsed time here, and
				// likewise writeDoneIn below.
				readDoneIn = System.currentTimeMillis() - readDoneIn;
			}
			else
			{
				if (sysLog.isDebugEnabled())
					sysLog.debug("jpgContent (IconCreator) -> serDir >" + serDir.getAbsolutePath() + ", iconMaxWidth >" + iconMaxWidth + ", iconMaxHeight >" + iconMaxHeight + ",instanceUID >" + instanceUID + ", frameNumber >" + frameNumber);
				icon = new IconCreator().getIcon(serDir, iconMaxWidth, iconMaxHeight, instanceUID, frameNumber, false);
				readDoneIn = System.currentTimeMillis() - readDoneIn;
			}
			writeDoneIn = System.currentTimeMillis();
			if (icon != null)
			{
				if (sysLog.isDebugEnabled())
					sysLog.debug("jpgContent2 icon-size >" + icon.length);
				// The stream is closed in finally even when the write fails.
				try
				{
					response.getOutputStream().write(icon);
				}
				finally
				{
					response.getOutputStream().close();
				}
				writeDoneIn = System.currentTimeMillis() - writeDoneIn;
				sysLog.info("sendJPGFile END for instance '" + instanceUID + "' all done in :" + (System.currentTimeMillis() - stopAll) + ", flDetectedIn :" + getFlIn + ", readDoneIn :" + readDoneIn + ", writeDoneIn :" + writeDoneIn + " \n");
				// Returning here is the only path that does not end in a 404.
				return;
			}
			else
			{
				sysLog.warn("jpgContent2 icon == NULL instanceUID >" + instanceUID + " send HttpServletResponse.SC_NOT_FOUND, item not found");
				throw new WadoException(HttpServletResponse.SC_NOT_FOUND, "item not found");
			}
		}
		sysLog.warn("jpgContent2 seriesDir is null for instanceUID >" + instanceUID + " send HttpServletResponse.SC_NOT_FOUND, item not found");
		throw new WadoException(HttpServletResponse.SC_NOT_FOUND, "item not found");
	}

	/**
	 * Resolves the file location of the DICOM object named by the request parameters.
	 */
	public FileLocationDto getDicomFileLocation(final HttpServletRequest request, final HttpServletResponse response, int frameNr) throws Exception
	{
		String studyUID = request.getParameter("studyUID");
		String seriesUID = request.getParameter("seriesUID");
		String instanceUID = request.getParameter("objectUID");
		String fullSeriesScan = request.getParameter("fullSeriesScan");
		String qrlevel = request.getParameter("qrlevel");
		String calledAet = request.getParameter("calledAet");
		String transferSyntax = request.getParameter("transferSyntax");
		String remoteHost = request.getRemoteHost();
		sysLog.info("getDicomFileLocation studyUID >" + studyUID + ", seriesUID >" + seriesUID + ", instanceUID >" + instanceUID + ",fullSeriesScan >" + fullSeriesScan + ", qrlevel >" + qrlevel + ", calledAet >" + calledAet);
		// The transferSyntax parameter becomes listTsx for the cache lookup, and the client host
		// is forwarded for a possible move.
		return getDicomFileLocation(studyUID, seriesUID, instanceUID, fullSeriesScan, qrlevel, calledAet, remoteHost, frameNr, transferSyntax);
	}

	/**
	 * Resolves the file location of a DICOM object from the instance cache,
	 * or through a DICOM move when that is enabled.
	 */
	public FileLocationDto getDicomFileLocation(String studyUID, String seriesUID, String instanceUID, String fullSeriesScan, String qrlevel, String calledAet, String remoteHost, int frameNr, String listTsx) throws WadoException, Exception
	{
		// stopAll is set here but never read in this method.
		long stopAll = System.currentTimeMillis();
		// A missing WADO configuration gives 500 before any parameter is checked.
		WadoCfg cfg = DcmDeviceCfg.getInstance().getWadoCfg();
		if (cfg == null)
			throw new WadoException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "WadoCfg=" + null);
		boolean useFullSerScan = cfg.isUseFullSeriesScan();
		// A non-empty fullSeriesScan overrides the configured default. Only the exact text "true"
		// enables it, so "TRUE" or "yes" disable it, while null or empty keeps the configured
		// value.
		if (fullSeriesScan != null && fullSeriesScan.length() > 0)
		{
			if (fullSeriesScan.equals("true"))
				useFullSerScan = true;
			else
				useFullSerScan = false;
		}

		// Each of the three UIDs must be non-null and non-empty, otherwise 400 is returned.
		if (studyUID == null || studyUID.length() == 0)
			throw new WadoException(HttpServletResponse.SC_BAD_REQUEST, "missing studyUID parameter");
		if (seriesUID == null || seriesUID.length() == 0)
			throw new WadoException(HttpServletResponse.SC_BAD_REQUEST, "missing seriesUID parameter");
		if (instanceUID == null || instanceUID.length() == 0)
			throw new WadoException(HttpServletResponse.SC_BAD_REQUEST, "missing objectUID parameter");

		// The cache lookup is bounded by the configured series cache time.
		FLTsxInstanceListItem flTsxListItem = FLInstanceDbCache.getFLTsxInstanceListItemFor(seriesUID, instanceUID, useFullSerScan, cfg.getSeriesCacheTimeMil(), listTsx);
		if (flTsxListItem != null)
		{
			sysLog.debug("getDicomFileLocation return FileLocationDto from FLInstanceDbCache, fullSeriesScan :" + fullSeriesScan);
			return flTsxListItem.getDto();
		}
		else if (cfg.isUseDcmMove())
		{
			// The move is queued through the shared MoveQueue, and a result without a location is
			// treated as not found.
			MoveInstance instance = MoveQueue.getInstance().moveInstance(studyUID, seriesUID, instanceUID, frameNr, qrlevel, remoteHost, calledAet);
			if (instance.getFl() == null)
			{
				sysLog.error("getDicomFileLocation -> instance.getFl()==null !!!!!!!!!");
				throw new WadoException(HttpServletResponse.SC_NOT_FOUND, "item not found");
			}
			sysLog.debug("getDicomFileLocation return FileLocationDto from MoveQueue.moveInstance, fullSeriesScan :" + fullSeriesScan);
			return instance.getFl();
		}
		else
		{
			sysLog.error("getDicomFileLocation-> no fl found !!! and no DcmMove active");
			throw new WadoException(HttpServletResponse.SC_NOT_FOUND, "item not found");
		}
	}

	/**
	 * DICOM Header service
	 */
	public void dicomheaderContent(final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		// Sends the stored header of one instance, which is kept compressed in the header cache
		// and expanded before sending.
		String instanceUID = request.getParameter("objectUID");
		String seriesUID = request.getParameter("seriesUID");
		sysLog.info("dicomheaderContent " + seriesUID + " / " + instanceUID);
		long stop = System.currentTimeMillis();
		byte[] baUc;
		long sizeComp;

		WadoCfg cfg = DcmDeviceCfg.getInstance().getWadoCfg();
		// Unlike getDicomFileLocation, this path always uses the configured fullSeriesScan setting
		// and reads no request override.
		DcmHeaderDto headerDto = DcmHeaderInstanceDbCache.getDcmHaderInstance(seriesUID, instanceUID, cfg.isUseFullSeriesScan(), cfg.getSeriesCacheTimeMil());
		sysLog.info("DcmHeaderInstanceDbCache.getDcmHaderInstance " + seriesUID + " / " + instanceUID + " in >" + (System.currentTimeMillis() - stop));
		stop = System.currentTimeMillis();

		// The compressed size is kept only for the log line; the uncompressed length becomes the
		// Content-Length.
		sizeComp = headerDto.getDCMHeader().length;
		baUc = Utilities.UncompressByteArray(headerDto.getDCMHeader());
		InputStream stream = new ByteArrayInputStream(baUc);

		sysLog.info("UncompressByteArray " + seriesUID + " / " + instanceUID + " in >" + (System.currentTimeMillis() - stop) + " byte[].size.COMP >" + sizeComp + ", UnComp >" + baUc.length);
		stop = System.currentTimeMillis();

		// The header is served as an attachment named after the object UID, e.g. 1.2.3.dcm.
		sendDICOMFile(response, stream, "application/dicom_header", instanceUID + ".dcm", baUc.length);
		sysLog.info("sendDICOMHeaderFile " + seriesUID + " / " + instanceUID + " in >" + (System.currentTimeMillis() - stop));
	}

	/**
	 * DICOM service
	 */
	public void dicomContent(final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		long stopAll = System.currentTimeMillis();
		String transferSyntaxList = request.getParameter("transferSyntax");
		//a transferSyntax containing 'p.l.a.i.n.j.p.g' is answered with a plain jpg rendering.
		if (transferSyntaxList != null && transferSyntaxList.indexOf("p.l.a.i.n.j.p.g") != -1)
			jpgContent2(request, response);
		else
		{
			final FileLocationDto fldto = getDicomFileLocation(request, response, DEFAULT_frameNumber);
			long flDetectedin = System.currentTimeMillis() - stopAll;
			final String instanceUID = request.getParameter("objectUID");
			if (fldto == null)
				throw new WadoException(HttpServletResponse.SC_NOT_FOUND, "item not found");
			// Anonymizes only when the parameter, trimmed and upper-cased, equals YES; " yes "
			// qualifies, "true" does not.
			final boolean anonymize = (request.getParameter("anonymize") != null) && (request.getParameter("anonymize")).trim().toUpperCase().equals("YES");
			long stopReadWrite = System.currentTimeMillis();
			// Headers are set inside the callback, so they are written only once the file is
			// actually handed over for reading. The callback streams straight to the response and
			// returns null.
			FLCacheInstanceReader reader = new FLCacheInstanceReader()
			{
				@Override
				public byte[] read(File f) throws Exception
				{
					response.setHeader("Expires", "0");
					// The attachment name is the stored file's name with ".dcm" appended.
					response.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + ".dcm" + "\"");
					response.setContentType("application/dicom");
					OutputStream out = response.getOutputStream();
					try
					{
						// The writer is built with the anonymize flag and the configured
						// transfer-syntax ordering, and then converts to the requested
						// transferSyntax list.
						DatasetWriter dsWriter = new DatasetWriter(anonymize, DcmDeviceCfg.getInstance().getWadoCfg().isUseTsxOrdering(), true);
						dsWriter.writeTo(f, out, transferSyntaxList);
						return null;
					}
					finally
					{
						out.close();
					}
				}
			};

			// The null result is ignored because the callback already wrote the body.
			FLCacheInstanceWriter.syncForRead(reader, fldto.toDir(), instanceUID, fldto.getFileLocationTmpHolderID());
			long readWriteDoneIn = System.currentTimeMillis() - stopReadWrite;
			sysLog.info("sendDICOMFile END for instance '" + instanceUID + "' all done in :" + (System.currentTimeMillis() - stopAll) + ", flDetectedIn :" + flDetectedin + ", readWriteDoneIn :" + readWriteDoneIn + " \n");
		}
	}

	/**
	 * Sends the stream as a DICOM file attachment.
	 */
	private void sendDICOMFile(final HttpServletResponse response, InputStream toSend, String contentType, String filename, long clen) throws Exception
	{
		// Copies the stream to the response as an attachment with an explicit content length, and
		// closes the output stream when done.
		response.setHeader("Expires", "0");
		if (toSend != null)
		{
			sysLog.info("Content-Disposition:attachment; filename=\"" + filename + "\"");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			response.setContentType(contentType);
			// The length is cast to int, so the header assumes bodies below 2 GiB.
			response.setContentLength((int) clen);
			// Buffering is added only if the caller's stream is not already buffered.
			if (!(toSend instanceof BufferedInputStream))
			{
				toSend = new BufferedInputStream(toSend);
			}
			byte[] buf = new byte[BUF_LEN];
			int len = toSend.read(buf);
			OutputStream out = response.getOutputStream();
			try
			{
				// Copying stops when read returns -1 at end of stream, or if it ever returns 0.
				while (len > 0)
				{
					out.write(buf, 0, len);
					len = toSend.read(buf);
				}
				sysLog.info("sendDICOMFile len >" + clen);
			}
			finally
			{
				out.close();
			}
		}
		else
		{
			// A null stream is answered with 204 rather than 404.
			throw new WadoException(HttpServletResponse.SC_NO_CONTENT, "searched object not found");
		}
	}
}
