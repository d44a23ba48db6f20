package config;

/**
 * Stand-in for the archive's DICOM node entry, read from the settings ae.&lt;AET&gt;.*.
 */
public class AEData {

	private final String aet;
	private final String host;
	private final int port;
	private final String wadoUrl;
	private final boolean tls;

	public AEData(String aet, String host, int port, String wadoUrl, boolean tls) {
		this.aet = aet;
		this.host = host;
		this.port = port;
		this.wadoUrl = wadoUrl;
		this.tls = tls;
	}

	public String getAet() { return aet; }

	public String getHost() { return host; }

	public int getPort() { return port; }

	public String getWadoUrl() { return wadoUrl; }

	public boolean isTls() { return tls; }
}
