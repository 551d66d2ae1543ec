package unnamed;

import java.util.Vector;

public final class InfoListBuilder {
  private int limit;
  private LicenceManager source;
  private boolean colourLogo;

  /**
   * These styles are shared by all instances and created lazily on the first buildItems call,
   * before addHeader needs headerStyle.
   */
  private static TextStyle headerStyle;
  private static TextStyle linkStyle;
  private static TextStyle bodyStyle;

  public InfoListBuilder(LicenceManager info) {
    // -1 means the height is not measured yet; buildItems fills it in once from a Form's height.
    this.limit = -1;
    this.source = info;
    this.colourLogo = true;
  }

  private void addHeader(Vector dest) {
    AppContext app = source.getHost();
    String version = app.getVersion();

    String status = app.getStatus();
    String suffix = VersionInfo.suffix;
    // A suffix that only repeats the status, ignoring case, is dropped from the version line.
    if (status.toUpperCase().equals(suffix.toUpperCase()))
      suffix = "";

    String type = "";
    if (source instanceof AboutInfo) {
      type = ((AboutInfo) source).getLabel();
    }

    String buildNo = Integer.toString(VersionInfo.buildNumber);
    // Left-pads the build number to four digits, so 7 becomes 0007; longer numbers are left
    // unchanged.
    while (buildNo.length() < 4) {
      buildNo = "0" + buildNo;
    }

    // With an eight-character date such as YYYYMMDD and build 0042, the three inserts give
    // YYYY-MM-DD 00:42. Each index counts the characters already inserted.
    StringBuffer dateTime = new StringBuffer(VersionInfo.buildDate + " " + buildNo);
    dateTime.insert(4, '-');
    dateTime.insert(7, '-');
    dateTime.insert(13, ':');

    WrappedText s = new WrappedText(status, headerStyle, 0xff0000);
    s.setFlags(18435);
    dest.addElement(s);

    StringBuilder sb = new StringBuilder(" ");
    sb.append((version != null) ? ("v" + version) : "");
    sb.append((suffix.length() == 0) ? "" : (" " + suffix));
    sb.append(" ");
    sb.append(type);

    dest.addElement(sb.toString());

    dest.addElement(dateTime.toString());
  }

  public final Object[] buildItems() {
    if (headerStyle == null) {
      headerStyle = TextStyle.create(1, 16);
      linkStyle = TextStyle.create(0, 0);
      bodyStyle = TextStyle.create(0, 8);
    }

    Vector dest = new Vector();

    if (limit == -1) {
      Form test = new Form("test");
      limit = test.getHeight();
    }

    String imageName = source.getLogoPath(colourLogo);
    ImageData logo = LicenceManager.getImage(imageName);
    // The logo is shown only if three times its height fits within the measured height.
    if (logo != null && logo.getHeight() * 3 <= limit) {
      dest.addElement(new ImageItem("", logo));
    }

    addHeader(dest);

    source.addLicenceInfo(dest);

    String deviceId = source.fetchDeviceId();
    dest.addElement( (deviceId != null) ? ("\nID " + deviceId) : "");
    dest.addElement("mlib " + VersionInfo.versionName);

    if (source instanceof AboutInfo) {
      AboutInfo media = (AboutInfo) source;

      if (media.isReady()) {
        Object[] lines = ScreenController.splitAtLink(media.getDescription());
        for (int i = 0; i < lines.length; i++) {
          dest.addElement(lines[i]);
        }
      }
    }

    String productInfo = source.getProductInfo();
    FormItem wt = new WrappedText(productInfo, bodyStyle,
                                  ThemeColors.borderColor);
    wt.setFlags(18691);
    dest.addElement(wt);

    String httpUrl = "http://" + source.getAppId();
    // The size is taken before the trailing Integer and URL are added, so the loop below leaves
    // those two unwrapped.
    int size = dest.size();

    // wrap every plain string that is not a link
    for (int i = 0; i < size; i++) {
      Object o = dest.elementAt(i);
      if (o instanceof String) {
        String s = (String) o;
        if (s.startsWith("http://") == false) {
          o = new WrappedText(s, linkStyle, ThemeColors.borderColor);
          ((FormItem) o).setFlags(18691);
          dest.setElementAt(o, i);
        }
      }
    }

    dest.addElement(new Integer(3401));
    dest.addElement(httpUrl);

    Object[] result = new Object[dest.size()];
    dest.copyInto(result);
    return result;
  }
}
