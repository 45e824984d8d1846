/*
 * Turns a throwable and its cause chain into readable text for reports. describeCauses walks the
 * chain and hands back its deepest throwable through a Holder. buildReport and buildCauseReport
 * then use that throwable, so the stack trace they print belongs to the root cause rather than the
 * top-level throwable.
 */
package app.error;

import app.report.StackTraces;
import app.android.AppInfo;
import app.holder.Holder;
import app.core.i18n.Translator;

public class ErrorReporter {

    public static String describeCauses(Throwable throwable, Holder<Throwable> lastSeen) {
        Throwable error = throwable;
        String result = "";
        Throwable lastError = null;
        // Each pass appends one block and moves to the cause. On reaching null it steps back to
        // the last non-null throwable, so for A caused by B the text lists A then B and lastSeen
        // ends as B.
        while (true) {
            if (error == null) {
                error = lastError;
                break;
            }
            result += "Error: " + error.toString();
            result += "\nError Description:";
            result += "\n" + error.getMessage();
            result += "\n\n";
            // A throwable whose cause is itself stops the walk here and stays as the last seen
            // one.
            if (error == error.getCause()) {
                break;
            }
            lastError = error;
            error = error.getCause();
        }
        lastSeen.value = error;
        return result;
    }

    public static String describeError(Throwable throwable) {
        // Labels go through Translator, unlike the fixed English labels in the report builders.
        String result = Translator.translate("Unexpected error found");
        result += "\n" + Translator.translate("Error: ") + throwable.toString();
        result += "\n" + Translator.translate("Description: ") + throwable.getMessage();
        return result;
    }

    public static String buildReport(String title, Throwable throwable) {
        String result = title + "\n";
        result += "\nApplication version: " + AppInfo.INSTANCE.getVersionString();
        result += "\n";
        result += "\nError trace:";
        Holder<Throwable> lastErrorHolder = new Holder<>();
        result += "\n" + ErrorReporter.describeCauses(throwable, lastErrorHolder);
        result += "\n";
        result += "\nStack Trace:";
        Throwable lastError = lastErrorHolder.value;
        result += "\n" + stackTraceString(lastError);
        return result;
    }

    public static String buildCauseReport(Throwable throwable) {
        Holder<Throwable> lastErrorHolder = new Holder<>();
        String result = "Causality Chain:\n" + ErrorReporter.describeCauses(throwable, lastErrorHolder);
        result += "\n";
        result += "\nStack Trace:";
        Throwable lastError = lastErrorHolder.value;
        result += "\n" + stackTraceString(lastError);
        return result;
    }

    public static String stackTraceString(Throwable throwable) {
        return StackTraces.formatStackTrace(throwable.getStackTrace());
    }

}
