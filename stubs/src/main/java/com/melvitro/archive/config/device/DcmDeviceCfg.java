package com.melvitro.archive.config.device;

import com.melvitro.archive.config.wado.WadoCfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Stand-in for the archive's device configuration: every setting comes from one properties file,
 * archive.properties in this jar, or the file named by the system property archive.cfg. The
 * system property archive.dir overrides the setting of that name.
 */
public class DcmDeviceCfg {

	private static final Category log = Category.getInstance("spirit.archive.cfg");
	private static final DcmDeviceCfg instance = new DcmDeviceCfg();

	private volatile Properties settings;
	private volatile WadoCfg wadoCfg;

	private DcmDeviceCfg() {
		reload();
	}

	public static DcmDeviceCfg getInstance() {
		return instance;
	}

	/** Reads the settings file again. */
	public synchronized void reload() {
		settings = readSettings();
		wadoCfg = new WadoCfg(settings);
		log.info("settings read, archive.dir=" + getArchiveDir());
	}

	/** The settings as the file holds them now. */
	public static Properties readSettings() {
		Properties p = new Properties();
		String file = System.getProperty("archive.cfg");
		try (InputStream in = file != null ? new FileInputStream(file)
				: DcmDeviceCfg.class.getResourceAsStream("/archive.properties")) {
			p.load(in);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read settings " + (file != null ? file : "archive.properties"), e);
		}
		if (System.getProperty("archive.dir") != null) {
			p.setProperty("archive.dir", System.getProperty("archive.dir"));
		}
		return p;
	}

	public WadoCfg getWadoCfg() {
		return wadoCfg;
	}

	/** A setting, or null when it is not set. */
	public String getSetting(String key) {
		String v = settings.getProperty(key);
		return v == null ? null : v.trim();
	}

	public Properties getSettings() {
		return settings;
	}

	/** The archive's own AE title: the local archive. */
	public String getArchiveAet() {
		return getSetting("archive.aet");
	}

	public File getArchiveDir() {
		return new File(getSetting("archive.dir"));
	}

	/** The storage folder of an AE title: one folder per study, series, instance below it. */
	public File getAeDir(String aet) {
		return new File(getArchiveDir(), aet);
	}

	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
