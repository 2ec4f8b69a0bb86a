/*
 * Collects the current log lines of the running process by running the logcat command and reading
 * its standard output to the end, line by line.
 */
package com.mileren.newton.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads this process's log, for crash reports.
 */
public final class LogCatReader {

    private LogCatReader() {
    }

    /**
     * Returns what logcat holds for this process, or "" when it can't be read.
     */
    public static String getLogcat(Context context) {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps what is buffered and exits instead of following, so readLine eventually
            // returns null and the loop ends.
            Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "--pid=" + android.os.Process.myPid()});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            // Whatever was read before the failure is dropped.
            return "";
        }
        return log.toString();
    }
}
