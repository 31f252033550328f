/*
 * Extracts the fields a video ad player needs from a VAST 3.0 response into public final fields,
 * all during construction. The constructor parses once through XmlDocument, then each getter walks
 * VAST/Ad/InLine, then Creatives/Creative, then the sequence-1 Linear or the first Companion, and
 * reports problems to errorReporter instead of throwing. Because getters call getInLine,
 * getCreatives and getLinear afresh, one missing element is reported many times. Static helpers
 * substitute and strip bracketed URL macros and map ad-type strings to supported enum values.
 */
package net.nend.android.internal.utilities.s;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import net.nend.android.internal.utilities.p.XmlDocument;
import net.nend.android.internal.utilities.p.XmlNode;

public class VastParser {

  /**
   * Wrapped as [TIMESPENTVIEWING] or [ERRORCODE]; these are the only bracketed tokens
   * stripUnknownMacros keeps.
   */
  @VisibleForTesting
  public enum MacroType {
    TIMESPENTVIEWING,
    ERRORCODE,
  }

  @VisibleForTesting
  public enum TrackingEvent {
    PAUSE,
    SKIP,
    COMPLETE,
    PROGRESS,
  }

  @VisibleForTesting
  public enum AdType {
    VAST,
    MRAID,
  }

  /**
   * parseAdType accepts only types in this list, so removing one here makes it reject that
   * otherwise valid name.
   */
  @VisibleForTesting
  final static ArrayList<AdType> supportedAdTypes =
      new ArrayList<AdType>() {{
        add(AdType.VAST);
        add(AdType.MRAID);
      }};

  /**
   * Offsets are seconds, -1 when absent or unparsable; pause, skip, complete and progress URLs are
   * null when no matching Tracking event exists.
   */
  public final String adTitle;
  public final String advertiser;
  public final int progressOffset;
  public final String companionClickThrough;
  public final String progressUrl;
  public final String companionClickTracking;
  public final String errorUrl;
  public final String description;
  public final String iconClickThrough;
  public final String impressionUrl;
  public final int skipOffset;
  public final String pauseUrl;
  public final String completeUrl;
  public final String videoClickTracking;
  public final String trackingUrl;
  public final String videoClickThrough;
  public final String mediaFileUrl;
  public final String iFrameResource;
  public final String skipUrl;
  /**
   * Field initializers run before the constructor body, so the reporter exists when parseXml and
   * every getter report into it.
   */
  public ErrorReporter errorReporter = new ErrorReporter();

  public VastParser(final String vast) {
    // Parse errors are only reported; the getters below still run on the returned document.
    XmlDocument document = parseXml(vast);
    mediaFileUrl = getMediaFileUrl(document);
    iconClickThrough = getIconClickThrough(document);
    videoClickThrough = getVideoClickThrough(document);
    companionClickThrough = getCompanionClickThrough(document);
    iFrameResource = getIFrameResource(document);
    progressOffset = getProgressOffset(document);
    skipOffset = getSkipOffset(document);
    adTitle = getAdTitle(document);
    advertiser = getAdvertiser(document);
    description = getDescription(document);
    errorUrl = getErrorUrl(document);
    impressionUrl = getImpressionUrl(document);
    pauseUrl = getTrackingUrlFor(document, TrackingEvent.PAUSE);
    skipUrl = getTrackingUrlFor(document, TrackingEvent.SKIP);
    completeUrl = getTrackingUrlFor(document, TrackingEvent.COMPLETE);
    progressUrl = getTrackingUrlFor(document, TrackingEvent.PROGRESS);
    videoClickTracking = getVideoClickTracking(document);
    companionClickTracking = getCompanionClickTracking(document);
    trackingUrl = getTrackingUrl(document);
    validate();
  }

  /**
   * Returns text untouched when either argument is empty, unknown macros included; otherwise
   * ERRORCODE with "u?e=[ERRORCODE]&x=[FOO]" and "405" gives "u?e=405&x=" once [FOO] is stripped.
   */
  public static String replaceMacro(MacroType macro, String text, String value) {
    if (TextUtils.isEmpty(text) || TextUtils.isEmpty(value)) {
      return text;
    }
    return stripUnknownMacros(text.replace(wrapMacro(macro), value));
  }

  private static String wrapMacro(MacroType macro) {
    return "[" + macro.toString() + "]";
  }

  private static List<String> getMacroNames() {
    List<String> macroNames = new ArrayList<>();
    for (MacroType macroType : MacroType.values()) {
      String macroName = wrapMacro(macroType);
      macroNames.add(macroName);
    }
    return macroNames;
  }

  /** Removes every bracketed macro that is not a known {@link MacroType}. */
  public static String stripUnknownMacros(String text) {
    if (!TextUtils.isEmpty(text)) {
      // The lazy .+? stops at the nearest ], so "[A][B]" yields two separate tokens; each unknown
      // token is removed everywhere it occurs in text.
      Pattern regex = Pattern.compile("\\[.+?]");
      Matcher regexMatcher = regex.matcher(text);
      while (regexMatcher.find()) {
        String foundMacro = regexMatcher.group();
        List<String> macroNames = getMacroNames();
        if (!macroNames.contains(foundMacro)) {
          text = text.replace(foundMacro, "");
        }
      }
    }
    return text;
  }

  private String getMediaFileUrl(XmlDocument doc) {
    String content = "";
    XmlNode linear = getLinear(doc);
    if (linear != null) {
      List<XmlNode> mediaFiles = linear.selectNodes("MediaFiles/MediaFile");
      if (mediaFiles.isEmpty()) {
        errorReporter.report(VastError.FILE_NOT_FOUND);
      } else {
        // Only the first MediaFile is used, with no choice by type or size.
        content = mediaFiles.get(0).getText();
      }
    }
    // Also reached when Linear is missing or holds no MediaFile, so those cases report this error
    // on top of earlier ones.
    if (TextUtils.isEmpty(content)) {
      errorReporter.report(VastError.CANNOT_FIND_MEDIAFILE);
    }
    return content;
  }

  /**
   * Passes content through unchanged, null included, reporting the no-ads error when it is null or
   * empty.
   */
  private String checkNotEmpty(String content) {
    if (TextUtils.isEmpty(content)) {
      errorReporter.report(VastError.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    }
    return content;
  }

  private int getSkipOffset(XmlDocument doc) {
    XmlNode linear = getLinear(doc);
    // Returns -1 when there is no Linear or no skipoffset attribute.
    return linear != null ? toSeconds(linear.getAttribute("skipoffset")) : -1;
  }

  /**
   * valueOf is case-sensitive: "vast" throws IllegalArgumentException and becomes JSONException
   * "Unknown adType vast.", while null throws NullPointerException, which escapes unchanged
   * through the outer catch.
   */
  public static AdType parseAdType(String adTypeStr) {
    try {
      try {
        AdType adType = AdType.valueOf(adTypeStr);
        if (supportedAdTypes.contains(adType)) {
          return adType;
        } else {
          throw new JSONException("Unknown adType " + adTypeStr + ".");
        }
      } catch (IllegalArgumentException e) {
        throw new JSONException("Unknown adType " + adTypeStr + ".");
      }
    } catch (Throwable t) {
      // The JSONException is rethrown without being declared.
      throw sneakyThrow(t);
    }
  }

  private void validate() {
  }

  private XmlDocument parseXml(String vast) {
    XmlDocument doc = new XmlDocument(vast);
    // Only a clean parse checks the version; IO_EXCEPTION falls to default and is reported as
    // UNDEFINED_ERROR.
    switch (doc.getParseStatus()) {
      case NONE:
        if (!isVastVersion3(doc)) {
          errorReporter.report(VastError.VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED);
        }
        break;
      case PARSE_CONFIGURATION_EXCEPTION:
        errorReporter.report(VastError.XML_PARSING_ERROR);
        break;
      case SAX_EXCEPTION:
        errorReporter.report(VastError.VAST_SCHEMA_VALIDATION_ERROR);
        break;
      default:
        errorReporter.report(VastError.UNDEFINED_ERROR);
        break;
    }
    return doc;
  }

  private String getAdvertiser(XmlDocument doc) {
    XmlNode inLineNode = getInLine(doc);
    String results = "";
    if (inLineNode != null) {
      List<XmlNode> advertiser = inLineNode.selectNodes("Advertiser");
      if (!advertiser.isEmpty()) {
        results = advertiser.get(0).getText();
      }
    }
    // Null and empty text both become "", so advertiser, description and adTitle are never null.
    return TextUtils.isEmpty(results) ? "" : results;
  }

  private String getDescription(XmlDocument doc) {
    XmlNode inLineNode = getInLine(doc);
    String results = "";
    if (inLineNode != null) {
      List<XmlNode> description = inLineNode.selectNodes("Description");
      if (!description.isEmpty()) {
        results = description.get(0).getText();
      }
    }
    return TextUtils.isEmpty(results) ? "" : results;
  }

  private String getAdTitle(XmlDocument doc) {
    XmlNode inLineNode = getInLine(doc);
    String results = "";
    if (inLineNode != null) {
      List<XmlNode> adTitle = inLineNode.selectNodes("AdTitle");
      if (!adTitle.isEmpty()) {
        results = adTitle.get(0).getText();
      }
    }
    return TextUtils.isEmpty(results) ? "" : results;
  }

  private String getIconClickThrough(XmlDocument doc) {
    XmlNode linear = getLinear(doc);
    String results = "";
    if (linear != null) {
      List<XmlNode> icons = linear.selectNodes("Icons/Icon");
      if (!icons.isEmpty()) {
        // selectText may give null, which checkNotEmpty reports and still returns, so
        // iconClickThrough can be null.
        results = icons.get(0).selectText("IconClicks/IconClickThrough");
      }
    }
    return checkNotEmpty(results);
  }

  private String getIFrameResource(XmlDocument doc) {
    XmlNode companion = getCompanion(doc);
    // "" only when no Companion is found; a Companion lacking IFrameResource gives null.
    return companion != null ? companion.selectText("IFrameResource") : "";
  }

  private String getErrorUrl(XmlDocument doc) {
    XmlNode inLineNode = getInLine(doc);
    String results = "";
    if (inLineNode != null) {
      List<XmlNode> errors = inLineNode.selectNodes("Error");
      if (!errors.isEmpty()) {
        // Only the first Error element is kept when several are present.
        results = errors.get(0).getText();
      }
    }
    return results;
  }

  private String getImpressionUrl(XmlDocument doc) {
    XmlNode inLineNode = getInLine(doc);
    String results = "";
    if (inLineNode != null) {
      List<XmlNode> impressions = inLineNode.selectNodes("Impression");
      if (!impressions.isEmpty()) {
        results = impressions.get(0).getText();
      }
    }
    return results;
  }

  private String getCompanionClickThrough(XmlDocument doc) {
    XmlNode companion = getCompanion(doc);
    return companion != null ? companion.selectText("CompanionClickThrough") : "";
  }

  private String getCompanionClickTracking(XmlDocument doc) {
    XmlNode companion = getCompanion(doc);
    return companion != null ? companion.selectText("CompanionClickTracking") : "";
  }

  @Nullable
  private XmlNode getInLine(XmlDocument doc) {
    List<XmlNode> adNodes = doc.query("VAST/Ad");
    // Exactly one Ad is required; zero or several Ads, or an Ad with no InLine, fall through to
    // the no-ads report, and several InLines report WRAPPER_LIMIT_REACHED before it as well.
    if (adNodes.size() == 1) {
      XmlNode adNode = adNodes.get(0);
      List<XmlNode> inLineNodes = adNode.selectNodes("InLine");
      if (!inLineNodes.isEmpty()) {
        if (inLineNodes.size() == 1) {
          return inLineNodes.get(0);
        } else {
          errorReporter.report(VastError.WRAPPER_LIMIT_REACHED);
        }
      }
    }
    errorReporter.report(VastError.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    return null;
  }

  @Nullable
  private XmlNode getCompanion(XmlDocument doc) {
    List<XmlNode> creatives = getCreatives(doc);
    // Only the first Creative with CompanionAds is examined; the break stops the search even when
    // that CompanionAds holds no Companion, which returns null after GENERAL_COMPANIONADS_ERROR.
    for (XmlNode creative : creatives) {
      List<XmlNode> companionAds = creative.selectNodes("CompanionAds");
      if (!companionAds.isEmpty()) {
        List<XmlNode> companions = companionAds.get(0).selectNodes("Companion");
        if (!companions.isEmpty()) {
          return companions.get(0);
        } else {
          errorReporter.report(VastError.GENERAL_COMPANIONADS_ERROR);
        }
        break;
      }
    }
    return null;
  }

  @Nullable
  private XmlNode getLinear(XmlDocument doc) {
    List<XmlNode> creatives = getCreatives(doc);
    XmlNode linear = null;
    for (XmlNode creative : creatives) {
      // Only a sequence attribute of exactly "1" counts, and the first such Creative decides;
      // without a Linear it reports GENERAL_LINEAR_ERROR, then GENERAL_WRAPPER_ERROR below.
      String sequence = creative.getAttribute("sequence");
      if ("1".equals(sequence)) {
        List<XmlNode> linears = creative.selectNodes("Linear");
        if (!linears.isEmpty()) {
          linear = linears.get(0);
        } else {
          errorReporter.report(VastError.GENERAL_LINEAR_ERROR);
        }
        break;
      }
    }
    if (linear == null) {
      errorReporter.report(VastError.GENERAL_WRAPPER_ERROR);
    }
    return linear;
  }

  private List<XmlNode> getCreatives(XmlDocument doc) {
    List<XmlNode> creatives = new ArrayList<>();
    XmlNode inLineNode = getInLine(doc);
    if (inLineNode != null) {
      creatives = inLineNode.selectNodes("Creatives/Creative");
    }
    // A missing InLine reports NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS twice: once in
    // getInLine and again here.
    if (creatives.isEmpty()) {
      errorReporter.report(VastError.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    }
    return creatives;
  }

  private String getVideoClickThrough(XmlDocument doc) {
    XmlNode linear = getLinear(doc);
    String results = "";
    if (linear != null) {
      // selectText returns null when ClickThrough is absent; checkNotEmpty reports it but still
      // returns null.
      results = linear.selectText("VideoClicks/ClickThrough");
    }
    return checkNotEmpty(results);
  }

  private String getVideoClickTracking(XmlDocument doc) {
    XmlNode linear = getLinear(doc);
    return linear != null ? linear.selectText("VideoClicks/ClickTracking") : "";
  }

  @Nullable
  private String getTrackingUrlFor(XmlDocument doc, TrackingEvent event) {
    XmlNode linear = getLinear(doc);
    if (linear != null) {
      List<XmlNode> tracking = linear.selectNodes("TrackingEvents/Tracking");
      for (XmlNode xmlNode : tracking) {
        String eventValue = xmlNode.getAttribute("event");
        // PROGRESS lowercases to "progress" under Locale.ROOT, so the default locale cannot alter
        // the letters; the match is exact, so "Progress" fails, and the first matching element
        // wins.
        if (event.toString().toLowerCase(Locale.ROOT).equals(eventValue)) {
          return xmlNode.getText();
        }
      }
    }
    return null;
  }

  private boolean isVastVersion3(XmlDocument doc) {
    boolean result = false;
    List<XmlNode> vastNodes = doc.query("VAST");
    if (!vastNodes.isEmpty()) {
      XmlNode xmlNode = vastNodes.get(0);
      // Only the exact string "3.0" passes; "3" or "3.00" make parseXml report an unsupported
      // version.
      result = "3.0".equals(xmlNode.getAttribute("version"));
    } else {
      // A document without a VAST root reports this and then, because false is returned, the
      // unsupported-version error too.
      errorReporter.report(VastError.UNDEFINED_ERROR);
    }
    return result;
  }

  private int getProgressOffset(XmlDocument doc) {
    XmlNode linear = getLinear(doc);
    if (linear != null) {
      List<XmlNode> tracking = linear.selectNodes("TrackingEvents/Tracking");
      for (XmlNode xmlNode : tracking) {
        String eventValue = xmlNode.getAttribute("event");
        if ("progress".equals(eventValue)) {
          // Only the first progress event counts, the same element getTrackingUrlFor picks for
          // progressUrl, so offset and URL belong together.
          return toSeconds(xmlNode.getAttribute("offset"));
        }
      }
    }
    return -1;
  }

  @VisibleForTesting
  static int toSeconds(final String time) {
    if (!TextUtils.isEmpty(time)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          // ISO_LOCAL_TIME also accepts "00:01" (60) and "00:01:05.500", whose fraction
          // toSecondOfDay drops.
          LocalTime localTime = LocalTime.parse(time, DateTimeFormatter.ISO_LOCAL_TIME);
          return localTime.toSecondOfDay();
        } catch (DateTimeParseException e) {
          // a percentage offset, which VAST also allows, is not a time
          e.printStackTrace();
        }
      } else {
        try {
          // parse need not consume the whole string and the formatter is lenient by default, so
          // "00:00:75" reads as 75 seconds here, though the java.time path rejects it.
          Date from = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).parse(time);
          if (from != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(from);
            // The Calendar uses the same default time zone as the formatter, so its fields echo
            // the parsed text.
            return c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(
                Calendar.SECOND);
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    }
    return -1;
  }

  private String getTrackingUrl(XmlDocument doc) {
    XmlNode companion = getCompanion(doc);
    if (companion != null) {
      // Takes the first Companion Tracking element, whatever its event attribute.
      List<XmlNode> tracking = companion.selectNodes("TrackingEvents/Tracking");
      if (!tracking.isEmpty()) {
        return tracking.get(0).getText();
      }
    }
    return "";
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
