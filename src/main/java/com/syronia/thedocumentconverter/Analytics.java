/*
 * Sends the app's usage and error events to the Countly analytics library and leaves Helpshift
 * breadcrumbs. Each event method builds a fresh map of string attributes, passes it through
 * escapeMap, which strips single quotes and turns null or empty values into a single space, and
 * records it on the shared Countly instance with a count of 1. Most error and failure methods also
 * call eventBadExperience, so each of them records a second "Bad Experience" event with a short
 * reason. Failed and successful conversions also call eventConversion, which records one combined
 * "Conversion" event. begin initialises the shared instance that the other methods record on, and
 * durations are measured from a converter start time in milliseconds.
 */
package com.syronia.thedocumentconverter;

import android.content.Context;
import android.util.Log;

import com.syronia.thedocumentconverter.converter.Converter;
import com.syronia.thedocumentconverter.converter.FileUtil;
import com.helpshift.Helpshift;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class Analytics{

    String API_KEY = "YOUR_API_KEY";

    /**
     * Used only to get the file extensions of converter input and output files.
     */
    FileUtil fileUtil = new FileUtil();

    public void begin(Context context) {
        // Any exception from initialisation is printed and swallowed, so a failure here never
        // reaches the caller.
        try {
            Countly.sharedInstance().init(context, "https://analytics-server.example",  context.getString(R.string.countly_app_key));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Forwards the session start to Countly; onStop forwards the matching end.
     */
    public void onStart(){
        Countly.sharedInstance().onStart();
    }

    public void onStop(){
        Countly.sharedInstance().onStop();
    }

    /**
     * Approved is "Pass" or "Fail". On a failure the Bad Experience event is recorded before the
     * License Check event.
     */
    public void eventLicenseCheck(boolean approved) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        String approvedString = "Pass";
        if (!approved) {
            approvedString = "Fail";
            this.eventBadExperience("License Failed");
        }
        parametersCountly.put("Approved", approvedString);
        Countly.sharedInstance().recordEvent("License Check", parametersCountly, 1);
    }

    /**
     * Always returns true, whatever the Helpshift call does.
     */
    public boolean leaveBreadcrumb(String s) {
        Helpshift.leaveBreadCrumb(s);
        return true;
    }

    public void event(String event) {
        // The event name itself is escaped, so "User's file" is recorded as "Users file" and a
        // null name as " ".
        Countly.sharedInstance().recordEvent(escape(event), 1);
    }

    /**
     * Only the parameter value is escaped here, not the event name or the key.
     */
    public void eventWithParam(String event, String paramKey, String paramValue) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put(paramKey, paramValue);
        Countly.sharedInstance().recordEvent(event, escapeMap(parametersCountly), 1);
    }

    public void eventChoseCategory(String category) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("Category", category);
        Countly.sharedInstance().recordEvent("Conversion Category", escapeMap(parametersCountly), 1);
    }

    public void eventHelpClicked(String screen) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("Screen", screen);
        Countly.sharedInstance().recordEvent("Help Clicked", parametersCountly, 1);
    }

    public void eventAttemptedConversion(Converter converter) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        // Extensions are joined with a hyphen for Conversion type, so extensions docx and pdf give
        // "docx-pdf". File Size is File.length in bytes, which is 0 for a missing file.
        parametersCountly.put("Input type", fileUtil.getExtension(converter.fromFile));
        parametersCountly.put("Output type", fileUtil.getExtension(converter.toFile));
        parametersCountly.put("File Size", converter.fromFile.length() + "");
        parametersCountly.put("Conversion type", fileUtil.getExtension(converter.fromFile) + "-" + fileUtil.getExtension(converter.toFile));
        parametersCountly.put("API", converter.api);
        Countly.sharedInstance().recordEvent("Attempted Conversion", escapeMap(parametersCountly), 1);
    }

    public void eventFileTooLarge(File fromFile) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        // The path is escaped here and again by escapeMap. The second pass finds no quotes left,
        // so the value is unchanged.
        parametersCountly.put("File Path", escape(fromFile.getAbsolutePath() + ""));
        parametersCountly.put("File Size", fromFile.length() + "");
        parametersCountly.put("Input type", fileUtil.getExtension(fromFile));
        Countly.sharedInstance().recordEvent("Error: File Too Large", escapeMap(parametersCountly), 1);
        this.eventBadExperience("File Too Large");
    }

    public void eventZeroSize(File fromFile) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("File Path", fromFile.getAbsolutePath() + "");
        parametersCountly.put("File Size", fromFile.length() + "");
        parametersCountly.put("Input type", fileUtil.getExtension(fromFile));
        Countly.sharedInstance().recordEvent("Error: File Size Zero", escapeMap(parametersCountly), 1);
        this.eventBadExperience("Zero Size input file");
    }

    public void eventIllegalConversion(String from, String to) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("From type", from);
        parametersCountly.put("To type", to);
        Countly.sharedInstance().recordEvent("Error: Illegal Conversion", escapeMap(parametersCountly), 1);
        this.eventBadExperience("Illegal Conversion");
    }

    public void eventReadFileError(String e, String scheme, String fromPath) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("Error", e);
        parametersCountly.put("Scheme", scheme);
        parametersCountly.put("Path", fromPath);
        Countly.sharedInstance().recordEvent("Error: Cant read input file", escapeMap(parametersCountly), 1);
        this.eventBadExperience("Read input file error");
    }

    /**
     * fromFile must be a non-null File, because getAbsolutePath and length are called on it.
     */
    public void eventNullFromFile(File fromFile) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("File Path", fromFile.getAbsolutePath() + "");
        parametersCountly.put("File Size", fromFile.length() + "");
        Countly.sharedInstance().recordEvent("Error: Null From File (or extension)", escapeMap(parametersCountly), 1);
        this.eventBadExperience("Null FromFile");
    }

    public void eventInputFileError(Converter converter, String errorMessage) {
        // errorMessage must be non-null, because replace is called on it.
        String techError = errorMessage.replace("'", "'");
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("Error Message", techError + "");
        Countly.sharedInstance().recordEvent("Input file error", escapeMap(parametersCountly), 1);
        this.eventBadExperience("Input file error");
    }

    /**
     * Records three events in this order: Failed Conversion, then Conversion, then Bad Experience.
     * techError must be non-null for the replace call, and cancelled must be non-null because the
     * if unboxes it. A null errorMessage is recorded as the text "null" through string
     * concatenation.
     */
    public void eventFailedConversion(Converter converter, Boolean cancelled, String errorMessage, String techError) {
        techError = techError.replace("'", "'");
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("Input type", fileUtil.getExtension(converter.fromFile) + "");
        parametersCountly.put("Error Message", errorMessage + "");
        parametersCountly.put("Error Technical Message", techError);
        parametersCountly.put("API", converter.api + "");
        parametersCountly.put("File Size", converter.fromFile.length() + "");
        parametersCountly.put("Output type", fileUtil.getExtension(converter.toFile) + "");
        parametersCountly.put("Conversion type", fileUtil.getExtension(converter.fromFile) + "-" + fileUtil.getExtension(converter.toFile));
        parametersCountly.put("Duration", getSeconds(converter.startTime) + "");
        parametersCountly.put("Duration group", getTimeBucket(converter.startTime) + "");
        if (cancelled)
            parametersCountly.put("User cancelled", "true");
        else
            parametersCountly.put("User cancelled", "false");

        // Logs the attributes before escaping, so the log shows the raw values.
        printMapV2(parametersCountly);

        Countly.sharedInstance().recordEvent("Failed Conversion", escapeMap(parametersCountly), 1);

        this.eventConversion(converter, cancelled, errorMessage, techError);

        // The reason combines the API and the conversion type, for example "Failed Conversion: X
        // (docx-pdf)" for an API named X.
        this.eventBadExperience("Failed Conversion: " + converter.api + " (" + fileUtil.getExtension(converter.fromFile) + "-" + fileUtil.getExtension(converter.toFile) + ")");
    }

    /**
     * Produces text such as "{API=x, Duration=3}" in HashMap iteration order. The separator is
     * added once the builder holds more than the opening "{", which means from the second entry
     * on.
     */
    public void printMapV2(Map<?, ?> mp) {
        StringBuilder sb = new StringBuilder(128);
        sb.append('{');
        for (Map.Entry<?, ?> entry: mp.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }
        sb.append('}');

        Log.v("map",sb.toString());
    }

    /**
     * Changes the given map in place and returns the same map. put only replaces values of keys
     * that already exist, so the map's structure does not change during the iteration.
     */
    public Map escapeMap(Map<String, String> map){

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String escaped = escape(entry.getValue());
            map.put(entry.getKey(), escaped);
        }
        return map;
    }

    /**
     * getSeconds and getTimeBucket already return strings, so no concatenation is needed here. The
     * combined Conversion event is then recorded with cancelled false and "n/a" for both messages.
     */
    public void eventSuccessfulConversion(Converter converter) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("Input type", fileUtil.getExtension(converter.fromFile));
        parametersCountly.put("API", converter.api);
        parametersCountly.put("File Size", converter.fromFile.length() + "");
        parametersCountly.put("Output type", fileUtil.getExtension(converter.toFile));
        parametersCountly.put("Conversion type", fileUtil.getExtension(converter.fromFile) + "-" + fileUtil.getExtension(converter.toFile));
        parametersCountly.put("Duration", getSeconds(converter.startTime));
        parametersCountly.put("Duration group", getTimeBucket(converter.startTime));
        Countly.sharedInstance().recordEvent("Successful Conversion", escapeMap(parametersCountly), 1);
        this.eventConversion(converter, false, "n/a", "n/a");
    }

    public void eventConversion(Converter converter, Boolean cancelled, String errorMessage, String techError) {
        techError = techError.replace("'", "'");
        Map<String, String> parametersCountly = new HashMap<String, String>();

        // A trailing space is appended to most values, so an extension "pdf" is recorded as "pdf
        // ". Conversion type and User cancelled get no trailing space.
        parametersCountly.put("Input type", fileUtil.getExtension(converter.fromFile) + " ");
        parametersCountly.put("Error Message", errorMessage + " ");
        // The technical message is escaped here and again by escapeMap.
        parametersCountly.put("Error Technical Message", escape(techError + "") + " ");
        parametersCountly.put("API", converter.api + " ");
        parametersCountly.put("File Size", converter.fromFile.length() + " ");
        parametersCountly.put("Output type", fileUtil.getExtension(converter.toFile) + " ");
        parametersCountly.put("Conversion type", fileUtil.getExtension(converter.fromFile) + "-" + fileUtil.getExtension(converter.toFile));
        parametersCountly.put("Duration", getSeconds(converter.startTime) + " ");
        parametersCountly.put("Duration group", getTimeBucket(converter.startTime) + " ");

        // cancelled is unboxed here, so it must be non-null.
        if (cancelled)
            parametersCountly.put("User cancelled", "true");
        else
            parametersCountly.put("User cancelled", "false");

        printMapV2(parametersCountly);

        Countly.sharedInstance().recordEvent("Conversion", escapeMap(parametersCountly), 1);
    }

    /**
     * Records the failure to share, then a Bad Experience event with the reason "Cant share".
     */
    public void eventCantShare(String to_ext, String path) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("File Path", path);
        parametersCountly.put("File Extension", to_ext);
        Countly.sharedInstance().recordEvent("No apps to share file", escapeMap(parametersCountly), 1);
        this.eventBadExperience("Cant share");
    }

    /**
     * Same pattern as eventCantShare, with its own event name and the reason "Cant open".
     */
    public void eventCantOpen(String to_ext, String path) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("File Path", path);
        parametersCountly.put("File Extension", to_ext);
        Countly.sharedInstance().recordEvent("No apps to open file", escapeMap(parametersCountly), 1);
        this.eventBadExperience("Cant open");
    }

    public void eventRate(String to_ext) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("File Extension", to_ext);
        Countly.sharedInstance().recordEvent("Rate button clicked", escapeMap(parametersCountly), 1);
    }

    /**
     * Shared sink that the error methods report their short reasons to. The reason is escaped like
     * any other value.
     */
    public void eventBadExperience(String reason) {
        Map<String, String> parametersCountly = new HashMap<String, String>();
        parametersCountly.put("Reason", reason);
        Countly.sharedInstance().recordEvent("Bad Experience", escapeMap(parametersCountly), 1);
    }

    // Strips single quotes; null or empty input becomes a single space
    public String escape(String s) {
        // The empty check happens before stripping, so an input made only of quotes, such as "''",
        // comes back as "" rather than " ".
        String replaced = "";
        if (s != null && !s.equals("")) {
            replaced = s.replace("'", "");
        } else {
            replaced = " ";
        }
        return replaced;
    }

    /**
     * Integer division truncates, so 4999 ms elapsed gives "4". The long quotient is cast to int
     * before it is turned into a string.
     */
    public String getSeconds(long start) {
         return ((int)((System.currentTimeMillis() - start)  / 1000)) + "";
    }

    /**
     * Each bucket includes its lower bound and excludes its upper bound. So 4 s gives "0-5
     * seconds", 5 s gives "5-10 seconds", 600 s gives "10-20 minutes" and 3600 s gives "> 1 hour".
     * A start time in the future gives a negative count, which falls in the first bucket.
     */
    public String getTimeBucket(long start) {
        int seconds = (int)((System.currentTimeMillis() - start)  / 1000);
        if (seconds < 5) {
            return "0-5 seconds";
        } else if (seconds < 10) {
            return "5-10 seconds";
        } else if (seconds < 30) {
            return "10-30 seconds";
        } else if (seconds < 60) {
            return "30-60 seconds";
        } else if (seconds < 120) {
            return "1-2 minutes";
        } else if (seconds < 240) {
            return "2-4 minutes";
        } else if (seconds < 600) {
            return "4-10 minutes";
        } else if (seconds < 1200) {
            return "10-20 minutes";
        } else if (seconds < 3600) {
            return "20-60 minutes";
        } else {
            return "> 1 hour";
        }
    }
}
