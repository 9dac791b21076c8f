/*
 * Gates every Log call in its logging helpers on a shared static config, and builds
 * slash-separated tags under the base tag "Capacitor". deleteTextAroundSpans removes text around a
 * collapsed cursor, counting by chars or by code points, and widens the range to cover whole spans
 * of one type before deleting inside a batch edit. Instances carry an int state: state 14 silences
 * the profile-installer callbacks, and any other state logs them. The remaining interface methods
 * are empty or return a fixed false.
 */
package app.capacitor;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;

import androidx.emoji2.text.c0_2;

import com.getcapacitor.u_2;

import events.EventCallback;

import input.BatchEditConnection;

import jsbridge.BridgeCallback;

import menu.MenuCallback;
import menu.MenuModel;

import scroll.ScrollFeedbackListener;

import tasks.TaskCallback;

/**
 * Logging helpers gated on the config's logging flag, plus several no-op callback implementations.
 */
public class CapacitorLogger implements BridgeCallback, EventCallback, TaskCallback, MenuCallback, ScrollFeedbackListener {

    /**
     * With no config assigned yet, logging stays on; otherwise the result is read from the
     * assigned config.
     */
    public static boolean isLoggingEnabled() {
        // The static field is copied into a local first, so the null check and the flag read use
        // the same reference even if the field is reassigned in between.
        u_2 config = CapacitorLogger.config;
        return config == null || config.l;
    }

    public static void debug(String message) {
        // debug, logWarning and logErrorWithTag all return before touching Log when the gate is
        // off.
        if (!isLoggingEnabled()) {
            return;
        }
        Log.d("Capacitor", message);
    }


    /**
     * With no sub-scopes, or a null array, the result is the bare "Capacitor"; buildTag("A", "B")
     * gives "Capacitor/A/B".
     */
    public static String buildTag(String... subScopes) {
        if (subScopes == null || subScopes.length <= 0) {
            return "Capacitor";
        }
        return "Capacitor" + "/" + TextUtils.join("/", subScopes);
    }


    public static void warn(String message) {
        // Delegating to logWarning with the default tag keeps the gate check in one place.
        logWarning("Capacitor", message);
    }
    public static void logWarning(String tag, String message) {
        if (!isLoggingEnabled()) {
            return;
        }
        Log.w(tag, message);
    }

    public static void logError(String message) {
        logErrorWithTag("Capacitor", message, null);
    }
    public static void logError(String message, Exception e) {
        logErrorWithTag("Capacitor", message, e);
    }
    /**
     * Both logError overloads end here; the single-argument one passes a null exception.
     */
    public static void logErrorWithTag(String tag, String message, Exception e) {
        if (!isLoggingEnabled()) {
            return;
        }
        Log.e(tag, message, e);
    }

    /**
     * Deletes beforeLength and afterLength units around a collapsed cursor, widened to whole c0_2
     * spans, and returns true only when a deletion happened. Null content, a negative length, a
     * missing selection, a non-collapsed selection, a broken surrogate pair or no overlapping span
     * all return false and leave the text unchanged.
     */
    public static boolean deleteTextAroundSpans(
        BatchEditConnection inputConnection,
        Editable content,
        int beforeLength,
        int afterLength,
        boolean isCursor
    ) {
        if (content == null || beforeLength < 0 || afterLength < 0) return false;

        int selStart = Selection.getSelectionStart(content);
        int selEnd = Selection.getSelectionEnd(content);

        if (selStart == -1 || selEnd == -1) return false;

        // only a collapsed selection is handled
        if (selStart != selEnd) return false;

        int start, end;

        // With isCursor true the lengths count code points, so a surrogate pair counts as one;
        // otherwise they count chars.
        if (isCursor) {
            // step back by code points; -1 when a surrogate pair is broken
            start = -1;
            int remaining = Math.max(beforeLength, 0);
            int length = content.length();
            if (selStart >= 0 && length >= selStart && remaining >= 0) {
                // Example: in "a😀b" with the cursor at 4 and beforeLength 2, 'b' at index 3 takes
                // one, the low surrogate at 2 waits, and the high surrogate at 1 takes the second,
                // so start becomes 1 and three chars are covered.
                int index = selStart;
                boolean waitingForHigh = false;
                while (true) {
                    if (remaining == 0) {
                        start = index;
                        break;
                    }
                    index--;
                    if (index < 0) {
                        // Reaching the start of the text mid-pair leaves start at -1; otherwise,
                        // when fewer code points exist than requested, the range clamps to 0.
                        if (!waitingForHigh) {
                            start = 0;
                        }
                        break;
                    }
                    char c = content.charAt(index);
                    if (waitingForHigh) {
                        if (!Character.isHighSurrogate(c)) {
                            break;
                        }
                        remaining--;
                        waitingForHigh = false;
                        continue;
                    }
                    if (!Character.isSurrogate(c)) {
                        remaining--;
                        continue;
                    }
                    // Moving backward, a high surrogate met before its low half is an unpaired
                    // char, so the scan fails.
                    if (Character.isHighSurrogate(c)) {
                        break;
                    }
                    waitingForHigh = true;
                }
            }

            // step forward by code points; -1 when a surrogate pair is broken
            end = -1;
            remaining = Math.max(afterLength, 0);
            length = content.length();
            if (selEnd >= 0 && length >= selEnd && remaining >= 0) {
                int index = selEnd;
                boolean waitingForLow = false;
                while (true) {
                    if (remaining == 0) {
                        end = index;
                        break;
                    }
                    // Passing the end of the text while waiting for a low surrogate fails;
                    // otherwise the range stops at the text length.
                    if (index >= length) {
                        if (!waitingForLow) {
                            end = length;
                        }
                        break;
                    }
                    char c = content.charAt(index);
                    if (waitingForLow) {
                        if (!Character.isLowSurrogate(c)) {
                            break;
                        }
                        remaining--;
                        index++;
                        waitingForLow = false;
                        continue;
                    }
                    if (!Character.isSurrogate(c)) {
                        remaining--;
                        index++;
                        continue;
                    }
                    // A low surrogate with no high surrogate before it is unpaired, so the forward
                    // scan fails.
                    if (Character.isLowSurrogate(c)) {
                        break;
                    }
                    index++;
                    waitingForLow = true;
                }
            }

            // If either direction met a broken pair, nothing is deleted.
            if (start == -1 || end == -1) return false;
        } else {
            // Example: selStart 5, beforeLength 3, afterLength 2 and length 6 give start 2 and end
            // min(7, 6) = 6.
            start = Math.max(selStart - beforeLength, 0);
            end = Math.min(selEnd + afterLength, content.length());
        }

        c0_2[] spans = content.getSpans(start, end, c0_2.class);
        // Text with no c0_2 span overlapping the range is never deleted, even if the range itself
        // is non-empty.
        if (spans == null || spans.length <= 0) return false;

        for (c0_2 span : spans) {
            int spanStart = content.getSpanStart(span);
            int spanEnd = content.getSpanEnd(span);

            // A span that only partly overlaps is removed whole; with range 2..6 and a span at
            // 1..4, start widens to 1.
            start = Math.min(spanStart, start);
            end = Math.max(spanEnd, end);
        }

        start = Math.max(start, 0);
        end = Math.min(end, content.length());

        // Wrapping the delete in a batch edit lets the connection see the change as one edit.
        inputConnection.beginBatchEdit();
        content.delete(start, end);
        inputConnection.endBatchEdit();

        return true;
    }


    /**
     * Stays null until assigned; while null, isLoggingEnabled reports logging as on.
     */
    public static u_2 config;
    public static CapacitorLogger primaryInstance;
    public static CapacitorLogger secondaryInstance;
    /**
     * Both profile callbacks switch on this value: 14 makes them do nothing, and any other value
     * logs.
     */
    public final int state;


    public CapacitorLogger(int id) {
        state = id;
    }

    @Override
    public void onProfileCompressed() {
        switch (state) {
            case 14:
                break;
            default:
                String resultString = "DIAGNOSTIC_PROFILE_IS_COMPRESSED";
                Log.d("ProfileInstaller", resultString);
                break;
        }
    }

    @Override
    public void onResult(int resultCode, Object data) {
        switch (state) {
            case 14:
                break;
            default:
                String resultString = "";
                // Codes without a case here, such as 0 or 9, leave the string empty, and that
                // empty string is still logged.
                switch (resultCode) {
                    case 1:
                        resultString = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        resultString = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        resultString = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        resultString = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        resultString = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        resultString = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        resultString = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        resultString = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        resultString = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        resultString = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                }
                // Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so for them
                // data must be a Throwable or null.
                if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
                    Log.d("ProfileInstaller", resultString);
                } else {
                    Log.e("ProfileInstaller", resultString, (Throwable) data);
                }
                break;
        }
    }

    private final void dispatch(int id, Object result) {
    }

    private final void reset() {
    }


    /**
     * Reads the signatures through getPackageInfo with GET_SIGNATURES; a package name that is not
     * installed throws NameNotFoundException to the caller.
     */
    public Signature[] getSignatures(PackageManager pm, String pkgName) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
    }


    /**
     * Always reports false, whatever the menu.
     */
    @Override
    public boolean onBackPressedCheck(MenuModel menu) {
        return false;
    }

    @Override
    public void onStateChanged(MenuModel menu, boolean soft) {
        return;
    }

    @Override
    public void onScrollLimit(int deviceId, int source, int axis, boolean isStart) {
    }

    @Override
    public void onScrollProgress(int deviceId, int source, int axis, int delta) {
    }

    /**
     * Always returns false, so no text is ever treated as ignorable.
     */
    public boolean shouldIgnoreText(CharSequence text) {
        return false;
    }

}
