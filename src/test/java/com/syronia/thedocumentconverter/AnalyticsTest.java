/*
 * Robolectric tests that call Analytics methods and read back what Countly persisted in its
 * "COUNTLY_STORE" preferences, checking event keys, their order and their segmentation values.
 * Each test begins a fresh Countly session through Analytics and halts Countly afterwards, so
 * recorded events do not carry over between tests. The recorded, keys and segment helpers merge
 * requests already queued for sending with events still waiting. converter() builds a fixed
 * conversion: a 1234-byte docx input, a pdf output, the "cloud" API and a start time 65.5 seconds
 * in the past.
 */
package com.syronia.thedocumentconverter;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronia.thedocumentconverter.converter.Converter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.count.android.api.Countly;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One instance per test; begin runs before each test and haltCountly after it, so Countly
     * state does not leak between tests.
     */
    Analytics analytics = new Analytics();

    @Before
    public void begin() {
        analytics.begin(RuntimeEnvironment.getApplication());
    }

    @After
    public void haltCountly() {
        Countly.sharedInstance().halt();
    }

    // What Countly recorded, in order: events already moved into queued requests, then those still waiting.
    List<JSONObject> recorded() throws Exception {
        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("COUNTLY_STORE", Context.MODE_PRIVATE);
        List<JSONObject> events = new ArrayList<>();
        // Queued requests are joined by "===" and each is a URL-encoded query string; an empty
        // store splits into one empty string, which has no events parameter and is skipped.
        for (String request : store.getString("CONNECTIONS", "").split("===")) {
            int at = request.indexOf("&events=");
            if (at < 0) continue;
            // The 8 skipped characters are "&events=". Everything after it is read as the events
            // array, so the helper expects that parameter to come last in the request.
            JSONArray sent = new JSONArray(URLDecoder.decode(request.substring(at + 8), "UTF-8"));
            for (int i = 0; i < sent.length(); i++) events.add(sent.getJSONObject(i));
        }
        // Splitting an empty string yields one empty element, hence the isEmpty check.
        for (String event : store.getString("EVENTS", "").split("===")) {
            if (!event.isEmpty()) events.add(new JSONObject(event));
        }
        return events;
    }

    List<String> keys() throws Exception {
        List<String> keys = new ArrayList<>();
        for (JSONObject event : recorded()) keys.add(event.getString("key"));
        return keys;
    }

    String segment(int index, String name) throws Exception {
        // Values are read with getString, so numeric segments such as the file size are compared
        // as strings.
        return recorded().get(index).getJSONObject("segmentation").getString(name);
    }

    Converter converter() throws Exception {
        Converter converter = new Converter();
        converter.fromFile = folder.newFile("report.docx");
        // 1234 zero bytes give the "File Size" segment of "1234".
        Files.write(converter.fromFile.toPath(), new byte[1234]);
        converter.toFile = new File(folder.getRoot(), "report.pdf");
        converter.api = "cloud";
        // 65,500 ms elapsed truncates to a "Duration" of 65 seconds and falls in the "1-2 minutes"
        // bucket.
        converter.startTime = System.currentTimeMillis() - 65_500;
        return converter;
    }

    @Test
    public void licenseCheckFailRecordsBadExperienceFirst() throws Exception {
        analytics.eventLicenseCheck(true);
        analytics.eventLicenseCheck(false);
        // A failing check records its Bad Experience event before its own License Check event.
        assertEquals(Arrays.asList("License Check", "Bad Experience", "License Check"), keys());
        assertEquals("Pass", segment(0, "Approved"));
        assertEquals("License Failed", segment(1, "Reason"));
        assertEquals("Fail", segment(2, "Approved"));
    }

    @Test
    public void usageEvents() throws Exception {
        analytics.event("Opened");
        // A null key is recorded as a single space, the same result escape gives for null.
        analytics.event(null);
        analytics.eventWithParam("Share's", "Target's", "it's");
        analytics.eventChoseCategory("Docu'ments");
        analytics.eventHelpClicked("Home");
        analytics.eventRate("pdf");
        assertEquals(Arrays.asList("Opened", " ", "Share's", "Conversion Category", "Help Clicked", "Rate button clicked"), keys());
        // Apostrophes are stripped from segment values only; the key "Share's" and the segment
        // name "Target's" keep theirs.
        assertEquals("its", segment(2, "Target's"));
        assertEquals("Documents", segment(3, "Category"));
        assertEquals("Home", segment(4, "Screen"));
        assertEquals("pdf", segment(5, "File Extension"));
    }

    @Test
    public void attemptedConversion() throws Exception {
        analytics.eventAttemptedConversion(converter());
        assertEquals(Arrays.asList("Attempted Conversion"), keys());
        assertEquals("docx", segment(0, "Input type"));
        assertEquals("docx-pdf", segment(0, "Conversion type"));
        assertEquals("1234", segment(0, "File Size"));
    }

    @Test
    public void successfulConversionAlsoRecordsConversion() throws Exception {
        analytics.eventSuccessfulConversion(converter());
        assertEquals(Arrays.asList("Successful Conversion", "Conversion"), keys());
        assertEquals("65", segment(0, "Duration"));
        assertEquals("1-2 minutes", segment(0, "Duration group"));
        assertEquals("docx-pdf", segment(1, "Conversion type"));
        // Values on the Conversion event carry a trailing space, unlike the same data on
        // Successful Conversion.
        assertEquals("n/a ", segment(1, "Error Message"));
        assertEquals("1-2 minutes ", segment(1, "Duration group"));
        assertEquals("false", segment(1, "User cancelled"));
    }

    @Test
    public void failedConversionRecordsThreeEventsInOrder() throws Exception {
        analytics.eventFailedConversion(converter(), true, "Timed out", "can't connect");
        assertEquals(Arrays.asList("Failed Conversion", "Conversion", "Bad Experience"), keys());
        // "can't connect" loses its apostrophe and becomes "cant connect".
        assertEquals("cant connect", segment(0, "Error Technical Message"));
        assertEquals("true", segment(0, "User cancelled"));
        assertEquals("true", segment(1, "User cancelled"));
        assertEquals("Failed Conversion: cloud (docx-pdf)", segment(2, "Reason"));
    }

    @Test
    public void errorEventsEachRecordABadExperience() throws Exception {
        File large = folder.newFile("o'brien.mp4");
        File empty = folder.newFile("notes");
        analytics.eventFileTooLarge(large);
        analytics.eventZeroSize(empty);
        analytics.eventIllegalConversion("txt", "mp3");
        analytics.eventReadFileError("denied", "content", "/sdcard/a.doc");
        analytics.eventNullFromFile(empty);
        analytics.eventInputFileError(converter(), "bad header");
        analytics.eventCantShare("pdf", "/sdcard/a.pdf");
        analytics.eventCantOpen("pdf", "/sdcard/a.pdf");
        assertEquals(Arrays.asList(
                "Error: File Too Large", "Bad Experience", "Error: File Size Zero", "Bad Experience",
                "Error: Illegal Conversion", "Bad Experience", "Error: Cant read input file", "Bad Experience",
                "Error: Null From File (or extension)", "Bad Experience", "Input file error", "Bad Experience",
                "No apps to share file", "Bad Experience", "No apps to open file", "Bad Experience"), keys());
        List<String> reasons = new ArrayList<>();
        // Every odd index holds the Bad Experience event that directly follows its error event.
        for (int i = 1; i < 16; i += 2) reasons.add(segment(i, "Reason"));
        assertEquals(Arrays.asList("File Too Large", "Zero Size input file", "Illegal Conversion", "Read input file error",
                "Null FromFile", "Input file error", "Cant share", "Cant open"), reasons);
        // The file path is escaped too, so the apostrophe in "o'brien.mp4" is removed.
        assertEquals(large.getAbsolutePath().replace("'", ""), segment(0, "File Path"));
        assertEquals("mp4", segment(0, "Input type"));
        // "notes" has no extension, so the null extension becomes a single space.
        assertEquals(" ", segment(2, "Input type"));
    }

    @Test
    public void escapeStripsQuotesAndBlanksBecomeOneSpace() {
        assertEquals("its", analytics.escape("it's"));
        assertEquals(" ", analytics.escape(null));
        assertEquals(" ", analytics.escape(""));
    }

    @Test
    public void timeBucketLowerBoundsAreInclusive() {
        long now = System.currentTimeMillis();
        // now is read before the call, so elapsed time can only grow; 4,900 ms leaves 100 ms
        // before the 5-second boundary.
        assertEquals("0-5 seconds", analytics.getTimeBucket(now - 4_900));
        // Exactly 5,000 ms already falls in the next bucket.
        assertEquals("5-10 seconds", analytics.getTimeBucket(now - 5_000));
        // 3,599,000 ms is one second under an hour.
        assertEquals("20-60 minutes", analytics.getTimeBucket(now - 3_599_000));
        assertEquals("> 1 hour", analytics.getTimeBucket(now - 3_600_000));
    }

    @Test
    public void beginSwallowsInitErrors() {
        // Countly was already started by @Before, so it is halted first to see whether begin(null)
        // starts it again.
        Countly.sharedInstance().halt();
        // Passes only if begin catches the failure from a null context instead of throwing it.
        analytics.begin(null);
        assertFalse(Countly.sharedInstance().isInitialized());
    }
}
