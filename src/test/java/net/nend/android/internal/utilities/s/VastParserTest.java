/*
 * Feeds VastParser one complete VAST 3.0 document and several broken ones, then checks the parsed
 * fields and the errors gathered by its errorReporter. It also checks the static helpers that fill
 * in or strip bracketed macros in tracking URLs and that turn HH:MM:SS times into seconds. The
 * time test runs the same checks a second time with Build.VERSION.SDK_INT forced to 25, then
 * restores the original value so that later tests see the real level.
 */
package net.nend.android.internal.utilities.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * One inline ad with a linear creative and a companion creative. The linear creative has a
     * five-second skip offset, pause, progress (at 1:10) and complete tracking, clicks, a media
     * file and an icon. There is no Tracking event for skip, which is why skipUrl is expected to
     * stay null.
     */
    static final String VAST = "<VAST version=\"3.0\"><Ad id=\"1\"><InLine>"
            + "<AdTitle>Title</AdTitle><Advertiser>Maker</Advertiser><Description>Desc</Description>"
            + "<Error><![CDATA[http://e/[ERRORCODE]]]></Error><Impression>http://imp</Impression>"
            + "<Creatives><Creative sequence=\"1\"><Linear skipoffset=\"00:00:05\">"
            + "<TrackingEvents><Tracking event=\"pause\">http://pause</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:01:10\">http://progress</Tracking>"
            + "<Tracking event=\"complete\">http://complete</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://click</ClickThrough>"
            + "<ClickTracking>http://clicktrack</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile>http://movie.mp4</MediaFile></MediaFiles>"
            + "<Icons><Icon><IconClicks><IconClickThrough>http://icon</IconClickThrough></IconClicks></Icon></Icons>"
            + "</Linear></Creative>"
            + "<Creative><CompanionAds><Companion><IFrameResource>http://frame</IFrameResource>"
            + "<CompanionClickThrough>http://cct</CompanionClickThrough>"
            + "<CompanionClickTracking>http://cctrack</CompanionClickTracking>"
            + "<TrackingEvents><Tracking event=\"creativeView\">http://view</Tracking></TrackingEvents>"
            + "</Companion></CompanionAds></Creative>"
            + "</Creatives></InLine></Ad></VAST>";

    @Test
    public void readsInLineFields() {
        VastParser parser = new VastParser(VAST);
        assertEquals("Title", parser.adTitle);
        assertEquals("Maker", parser.advertiser);
        assertEquals("Desc", parser.description);
        // The CDATA wrapper is removed, but the [ERRORCODE] macro is left in the URL as written.
        assertEquals("http://e/[ERRORCODE]", parser.errorUrl);
        assertEquals("http://imp", parser.impressionUrl);
        assertEquals("http://movie.mp4", parser.mediaFileUrl);
        // Offsets come back in seconds: 00:00:05 gives 5, and the progress offset 00:01:10 gives
        // 1*60 + 10 = 70.
        assertEquals(5, parser.skipOffset);
        assertEquals(70, parser.progressOffset);
        assertEquals("http://pause", parser.pauseUrl);
        assertEquals("http://complete", parser.completeUrl);
        assertEquals("http://progress", parser.progressUrl);
        // The document has no skip tracking event, so this field is null rather than an empty
        // string.
        assertEquals(null, parser.skipUrl);
        assertEquals("http://click", parser.videoClickThrough);
        assertEquals("http://clicktrack", parser.videoClickTracking);
        assertEquals("http://icon", parser.iconClickThrough);
        assertEquals("http://frame", parser.iFrameResource);
        assertEquals("http://cct", parser.companionClickThrough);
        assertEquals("http://cctrack", parser.companionClickTracking);
        assertEquals("http://view", parser.trackingUrl);
        // A well-formed 3.0 document with an InLine ad leaves the error list empty.
        assertTrue(parser.errorReporter.getErrors().isEmpty());
    }

    @Test
    public void reportsMalformedWrongVersionAndMissingInLine() {
        // The input is cut off after <Ad>, so the first reported error is a schema validation
        // error.
        List<VastError> malformed = new VastParser("<VAST version=\"3.0\"><Ad>").errorReporter.getErrors();
        assertEquals(VastError.VAST_SCHEMA_VALIDATION_ERROR, malformed.get(0));

        // Only the version attribute changes, to 2.0. The parser reports exactly one error yet
        // still fills the fields, as the title read below shows.
        VastParser wrongVersion = new VastParser(VAST.replace("version=\"3.0\"", "version=\"2.0\""));
        assertEquals(VastError.VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED, wrongVersion.errorReporter.getErrors().get(0));
        assertEquals(1, wrongVersion.errorReporter.getErrors().size());
        assertEquals("Title", wrongVersion.adTitle);

        // A Wrapper without an InLine gives the wrapper errors and a missing media file error, but
        // no version error since 3.0 is given. Fields it could not read keep their empty defaults.
        VastParser noInLine = new VastParser("<VAST version=\"3.0\"><Ad><Wrapper/></Ad></VAST>");
        List<VastError> errors = noInLine.errorReporter.getErrors();
        assertTrue(errors.contains(VastError.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS));
        assertTrue(errors.contains(VastError.GENERAL_WRAPPER_ERROR));
        assertTrue(errors.contains(VastError.CANNOT_FIND_MEDIAFILE));
        assertFalse(errors.contains(VastError.VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED));
        assertEquals("", noInLine.mediaFileUrl);
        assertEquals("", noInLine.adTitle);
        // A skip offset that was never read is -1, the same value toSeconds gives for an empty
        // time below.
        assertEquals(-1, noInLine.skipOffset);
    }

    @Test
    public void replacesKnownMacrosAndStripsUnknownOnes() {
        // [ERRORCODE] becomes 400 and [CACHEBUSTING] is dropped, so
        // "e=[ERRORCODE]&t=[CACHEBUSTING]" turns into "e=400&t=".
        assertEquals("e=400&t=",
                VastParser.replaceMacro(VastParser.MacroType.ERRORCODE, "e=[ERRORCODE]&t=[CACHEBUSTING]", "400"));
        // An empty value leaves the whole string untouched: neither [ERRORCODE] nor [X] is changed
        // or removed.
        assertEquals("e=[ERRORCODE]&t=[X]",
                VastParser.replaceMacro(VastParser.MacroType.ERRORCODE, "e=[ERRORCODE]&t=[X]", ""));
        // [TIMESPENTVIEWING] and the empty brackets are kept, while both copies of the repeated
        // [FOO] are removed.
        assertEquals("a=[TIMESPENTVIEWING]&b=&c=[]",
                VastParser.stripUnknownMacros("a=[TIMESPENTVIEWING]&b=[FOO][FOO]&c=[]"));
    }

    @Test
    public void convertsTimesToSecondsOnBothApiBranches() {
        // 13 hours, 0 minutes and 5 seconds gives 13*3600 + 0*60 + 5 = 46805.
        assertEquals(46805, VastParser.toSeconds("13:00:05"));
        // An empty string gives -1, as do the unreadable inputs checked below.
        assertEquals(-1, VastParser.toSeconds(""));
        // VAST also allows a percentage offset, which is no time
        assertEquals(-1, VastParser.toSeconds("25%"));
        int sdk = Build.VERSION.SDK_INT;
        // Repeats the checks with SDK_INT set to 25; the results must be the same at that API
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals(46805, VastParser.toSeconds("13:00:05"));
            assertEquals(-1, VastParser.toSeconds("bad"));
        } finally {
            // Restores the saved level even when an assertion fails, because SDK_INT is a static
            // field shared by every test in the run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
