/*
 * Holds fixed release metadata for one build as static values returned by overrides of the
 * ReleaseInfo getters, and gives a command-line entry point that passes this class to a
 * JReleaseInfoViewer.
 */
package brinotec;

import com.spirit.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Each getter is an instance method that reads a static field, so every instance reports the same
 * values.
 */
public class AppReleaseInfo extends ReleaseInfo {

  /** Release date. */
  private static Date buildDate = new Date(1523564486213L);

  /** {@inheritDoc} */
  @Override
  public Date getBuildDate() {
    return buildDate;
  }


  /** Project name */
  private static String project = "BrinoTec";

  /** {@inheritDoc} */
  @Override
  public String getProject() {
    return project;
  }


  /** Build time stamp */
  private static String buildTimeStamp = "20180412-2221";

  /** {@inheritDoc} */
  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }


  /** Copyright holder */
  private static String copyright = "Acme Medical GmbH.";

  /** {@inheritDoc} */
  @Override
  public String getCopyright() {
    return copyright;
  }


  /** contact email address */
  private static String mail = "office@vendor.example";

  /** {@inheritDoc} */
  @Override
  public String getMail() {
    return mail;
  }


  /** Version */
  private static String version = "TS-3.3.0-SNAPSHOT";

  /** {@inheritDoc} */
  @Override
  public String getVersion() {
    return version;
  }


  /** Build revision */
  private static String buildRevision = "0";

  /** {@inheritDoc} */
  @Override
  public String getBuildRevision() {
    // The revision is kept as text, so callers receive "0" as a String and not as a number.
    return buildRevision;
  }


  /** Company name */
  private static String company = "Acme Medical GmbH.";

  /** {@inheritDoc} */
  @Override
  public String getCompany() {
    return company;
  }


  /** Build server host name */
  private static String buildHost = "jenkins 10.10.8.68";

  /** {@inheritDoc} */
  @Override
  public String getBuildHost() {
    return buildHost;
  }


  /** Build number */
  private static String buildNumber = "501";

  /** {@inheritDoc} */
  @Override
  public String getBuildNumber() {
    return buildNumber;
  }


  /** Contact web site */
  private static String home = "http://www.vendor.example";

  /** {@inheritDoc} */
  @Override
  public String getHome() {
    return home;
  }


  /**
   * With no arguments, or with any first argument other than exactly "-t", showInfo is used. Only
   * "-t" selects showText, and any later arguments are ignored.
   */
  public static void main(String[] args) throws Exception {
    // The length test runs first so that args[0] is never read from an empty array, which would
    // throw ArrayIndexOutOfBoundsException.
    if (args.length==0||!args[0].equals("-t")){
      // The viewer receives the class object itself, not an instance of it.
      JReleaseInfoViewer view= new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    } else {
      JReleaseInfoViewer view= new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
