package brinotec;

import com.spirit.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Use this class to get meta information about this build.
 */
public class AppReleaseInfo 
extends ReleaseInfo
{

  // Default constructor is sufficient

  // Build date
  private static Date buildDate = new Date(1469397187167L);
  @Override
  public Date getBuildDate() {
    // The same mutable static Date is returned to every caller, so changing the returned object
    // changes it for all instances.
    return buildDate;
  }

  // Project name
  private static String project = "BrinoTec";
  @Override
  public String getProject() {
    return project;
  }

  // Build time stamp
  private static String buildTimeStamp = "20160724-2353";
  @Override
  public String getBuildTimeStamp() {
    // This string is held apart from buildDate; changing one leaves the other as it was.
    return buildTimeStamp;
  }

  // Copyright
  private static String copyright = "Example Vendor GmbH.";
  @Override
  public String getCopyright() {
    return copyright;
  }

  // Mail
  private static String mail = "office@vendor.example";
  @Override
  public String getMail() {
    return mail;
  }

  // Version
  private static String version = "TS-3.2.0";
  @Override
  public String getVersion() {
    return version;
  }

  // Revision number
  private static String buildRevision = "0";
  @Override
  public String getBuildRevision() {
    return buildRevision;
  }

  // Company name
  private static String company = "Example Vendor GmbH.";
  @Override
  public String getCompany() {
    return company;
  }

  // Host for the build
  private static String buildHost = "jenkins 10.10.8.68";
  @Override
  public String getBuildHost() {
    return buildHost;
  }

  // Build number
  private static String buildNumber = "99";
  @Override
  public String getBuildNumber() {
    return buildNumber;
  }

  // Web page URL
  private static String home = "http://www.vendor.example";
  @Override
  public String getHome() {
    return home;
  }

  /**
   * Main: show info using GUI, or as text when called with "-t".
   * @param args Arguments.
   * @throws Exception On error
   */
  public static void main(String[] args) throws Exception {
    // The length check must come first so an empty array never reaches args[0]. Only an exact
    // first argument of "-t" selects text output; any other or no argument opens the viewer, and
    // later arguments are ignored.
    if (args.length != 0 && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
    else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }

}
