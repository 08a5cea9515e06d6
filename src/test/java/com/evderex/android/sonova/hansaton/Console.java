package com.evderex.android.sonova.hansaton;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.junit.Test;

/**
 * Starts the app and makes the web layer's calls listed in the file that -Dcalls names, one a
 * line: Service action [JSON array of args]. Lines starting with # are skipped. Not part of the
 * test run: mvn -q test -Dtest=Console -Dcalls=calls.txt
 */
public class Console extends RunningApp {

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            Call call = call(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "[]");
            // Waits a few seconds for the first result, then takes those that followed it.
            for (PluginResult result = call.next(); result != null; result = call.next(200)) {
                System.out.println("  " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()
                        + (result.getKeepCallback() ? " (callback kept)" : ""));
            }
        }
    }
}
