/*
 * Reads kernel information files under /proc and flags an emulator when any line of /proc/misc
 * contains one of the comma-separated driver names given to the constructor. The static readers
 * return the raw file text for logging and throw if a file is missing. evaluateEmulator turns any
 * read failure into a false verdict.
 */
package jp.calvarix.oclib;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class DeviceFileDetector {
    private final String[] _virtualMachineDrivers;

    public DeviceFileDetector(String virtualMachineDrivers) {
        _virtualMachineDrivers = virtualMachineDrivers.split(",");
    }

    /**
     * Read /proc/cpuinfo
     */
    public static String GetCpuInfo() throws FileNotFoundException {
        return ReadFile("/proc/cpuinfo");
    }

    /**
     * Read /proc/version
     */
    public static String GetKernelVersion() throws FileNotFoundException {
        return ReadFile("/proc/version");
    }

    /**
     * Read /proc/misc
     */
    public static String GetMiscDrivers() throws FileNotFoundException {
        return ReadFile("/proc/misc");
    }

    /**
     * Joins the three files with blank lines between them; if any file is missing, the whole call
     * throws.
     */
    public static String GetSystemInformations() throws FileNotFoundException {
        return String.format("%s\n\n%s\n\n%s",
                GetCpuInfo(),
                GetKernelVersion(),
                GetMiscDrivers());
    }

    /**
     * Appends the platform line separator after each line, so the text always ends with one; the
     * Scanner is closed in finally even if reading fails.
     */
    private static String ReadFile(String fileName) throws FileNotFoundException {
        File file = new File(fileName);
        Scanner scanner = new Scanner(file);

        try {
            StringBuilder sb = new StringBuilder();
            while (scanner.hasNextLine()) {
                sb.append(scanner.nextLine());
                sb.append(LINE_SEPARATOR);
            }

            return sb.toString();
        } finally {
            scanner.close();
        }
    }

    /**
     * Any failure, including a missing or unreadable /proc/misc, is reported as not an emulator.
     */
    public boolean evaluateEmulator() {
        try {
            String drivers = GetMiscDrivers();
            return containsTargetDrivers(drivers);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Used both to join lines in ReadFile and to split them again in containsTargetDrivers, so the
     * two always agree.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Returns true on the first line that contains any driver name as a substring.
     */
    private boolean containsTargetDrivers(String text) {
        String[] lines = text.split(LINE_SEPARATOR);
        for (String line : lines) {
            for (String driver : _virtualMachineDrivers) {
                if (line.contains(driver)) {
                    return true;
                }
            }
        }

        return false;
    }
}
