/*
 * Scores a device by how many of seven Build fields contain any keyword from the matching
 * comma-separated constructor argument, and calls it an emulator when that score exceeds a
 * threshold. The Build values are lowercased before matching but the keywords are not, so only
 * lowercase keywords can match. getBuildInformation is separate from scoring: it writes a wider
 * set of Build fields to the debug log and returns the same text.
 */
package jp.calvarix.oclib;

import android.os.Build;
import android.util.Log;

public class BuildInformationDetector {

    /**
     * Compared strictly: with threshold 2, at least 3 of the 7 fields must match.
     */
    private final int _emulatorRateThreshold;

    private final String[] _product;
    private final String[] _manufacturer;
    private final String[] _brand;
    private final String[] _device;
    private final String[] _model;
    private final String[] _hardware;
    private final String[] _fingerprint;

    public BuildInformationDetector(int emulatorRateThreshold,
                                    String product,
                                    String manufacturer,
                                    String brand,
                                    String device,
                                    String model,
                                    String hardware,
                                    String fingerprint) {
        _emulatorRateThreshold = emulatorRateThreshold;

        // Split keeps spaces, so "a, b" yields " b" with a leading space. An empty argument yields
        // one empty keyword, which every field contains, so that field always scores. A null
        // argument throws here.
        _product = product.split(",");
        _manufacturer = manufacturer.split(",");
        _brand = brand.split(",");
        _device = device.split(",");
        _model = model.split(",");
        _hardware = hardware.split(",");
        _fingerprint = fingerprint.split(",");
    }

    /**
     * Substring test that stops at the first keyword found; "generic" matches "generic_x86", for
     * example.
     */
    private static final boolean containsAny(String target, String[] data) {
        for (String e: data) {
            if (target.contains(e)) {
                return true;
            }
        }

        return false;
    }

    public boolean evaluateEmulator() {
        int rate = evaluateBuildInformation();
        return rate > _emulatorRateThreshold;
    }

    /**
     * Each field adds at most one point whatever the number of keywords it matches, so the result
     * ranges from 0 to 7.
     */
    public int evaluateBuildInformation() {
        int rate = 0;

        if (containsAny(Build.PRODUCT.toLowerCase(), _product)) {
            ++rate;
        }

        if (containsAny(Build.MANUFACTURER.toLowerCase(), _manufacturer)) {
            ++rate;
        }

        if (containsAny(Build.BRAND.toLowerCase(), _brand)) {
            ++rate;
        }

        if (containsAny(Build.DEVICE.toLowerCase(), _device)) {
            ++rate;
        }

        if (containsAny(Build.MODEL.toLowerCase(), _model)) {
            ++rate;
        }

        if (containsAny(Build.HARDWARE.toLowerCase(), _hardware)) {
            ++rate;
        }

        if (containsAny(Build.FINGERPRINT.toLowerCase(), _fingerprint)) {
            ++rate;
        }

        return rate;
    }


    /**
     * Print Build information to debug log
     */
    public static String getBuildInformation() {
        // Logged under the tag "android.os.Build" so it can be filtered on its own.
        String buidInformation =
                "BOARD: " + Build.BOARD + "\n" +
                        "BOOTLOADER: " + Build.BOOTLOADER + "\n" +
                        "BRAND: " + Build.BRAND + "\n" +
                        "DEVICE: " + Build.DEVICE + "\n" +
                        "DISPLAY: " + Build.DISPLAY + "\n" +
                        "FINGERPRINT: " + Build.FINGERPRINT + "\n" +
                        "HARDWARE: " + Build.HARDWARE + "\n" +
                        "HOST: " + Build.HOST + "\n" +
                        "ID: " + Build.ID + "\n" +
                        "MANUFACTURER: " + Build.MANUFACTURER + "\n" +
                        "MODEL: " + Build.MODEL + "\n" +
                        "PRODUCT: " + Build.PRODUCT + "\n" +
                        "TAGS: " + Build.TAGS + "\n" +
                        "TIME: " + Build.TIME + "\n" +
                        "TYPE: " + Build.TYPE + "\n" +
                        "UNKNOWN: " + Build.UNKNOWN + "\n" +
                        "USER: " + Build.USER + "\n" +
                        "VERSION.CODENAME: " + Build.VERSION.CODENAME + "\n" +
                        "VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL + "\n" +
                        "VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n" +
                        "VERSION.SDK_INT: " + Build.VERSION.SDK_INT;
        Log.d("android.os.Build", buidInformation);
        return buidInformation;
    }
}
