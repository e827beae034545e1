/*
 * Drives the emulator detectors under Robolectric: accelerometer readings against dummy patterns,
 * the sticky battery broadcast, build values scored against a threshold, the host's /proc files,
 * and shell output matched against patterns. Asynchronous detectors report through a receiver into
 * a shared results list. Tests either poll the main looper for the answer or idle it for a set
 * time, and assert on exactly the answers expected.
 */
package jp.calvarix.oclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Boolean> results = new ArrayList<>();
    /**
     * Every detector answer, sync or async, lands in results through this receiver.
     */
    private final IEmulatorDetectReceiver receiver = results::add;

    /**
     * Polls up to 500 rounds of 10 ms, idling the main looper, for detectors that answer from
     * another thread.
     */
    private void idleUntilResult() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Registers an accelerometer with the sensor manager, starts the detector with a single dummy
     * pattern, then sends each reading to its listeners. The readings are delivered synchronously,
     * so exactly one answer must exist as soon as the last one is sent.
     */
    private Boolean accelerometer(float[]... readings) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
        AccelerometerSensorDetector detector = new AccelerometerSensorDetector(context, 60000);
        detector.setDummyPatterns(new SensorDataValue[] {new SensorDataValue(0f, 9.77f, 0.81f)});
        detector.evaluateEmulator(receiver);
        for (float[] values : readings) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void accelerometerReportsAnEmulatorOnlyForTenIdenticalDummyReadings() {
        float[] dummy = {0f, 9.77f, 0.81f};
        // Ten readings, all equal to the dummy pattern, report an emulator.
        assertTrue(accelerometer(dummy, dummy, dummy, dummy, dummy, dummy, dummy, dummy, dummy, dummy));
    }

    @Test
    public void accelerometerGivesFalseForVaryingReadings() {
        float[] dummy = {0f, 9.77f, 0.81f};
        // The tenth reading differs only slightly from the pattern, yet the answer is false, so
        // readings are compared exactly.
        assertFalse(accelerometer(dummy, dummy, dummy, dummy, dummy, dummy, dummy, dummy, dummy, new float[] {0.1f, 9.7f, 0.8f}));
    }

    @Test
    public void accelerometerGivesFalseWithoutTheSensor() {
        // No accelerometer is registered here, and the answer false is present without idling any
        // looper.
        AccelerometerSensorDetector detector = new AccelerometerSensorDetector(context, 1000);
        detector.setDummyPatterns(new SensorDataValue[] {new SensorDataValue(0f, 0f, 0f)});
        detector.evaluateEmulator(receiver);
        assertEquals(List.of(false), results);
    }

    private void battery(int level, int temperature) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        // A sticky broadcast stays available after it is sent, so the detector can read the latest
        // battery values later without having listened beforehand.
        context.sendStickyBroadcast(intent);
    }

    private Boolean evaluateBattery() throws InterruptedException {
        BatteryInformationDetector detector = new BatteryInformationDetector(context);
        // The single dummy pattern is level 50 with temperature 0.
        detector.setDummyPatterns(new BatteryInformationDetector.BatteryInfoValue[] {
                new BatteryInformationDetector.BatteryInfoValue(50, 0)});
        detector.evaluateEmulator(receiver);
        // Two seconds of main-looper time are idled because the answer arrives only after delayed
        // work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, results.size());
        // Removing the answer keeps exactly one entry per call for the next assertion.
        return results.remove(0);
    }

    @Test
    public void batteryComparesTheStickyBroadcastWithTheDummyPatterns() throws InterruptedException {
        // No battery broadcast exists yet, so the answer is false. A level of 50 with temperature
        // 0 matches the pattern, giving true. Temperature 250 no longer matches, giving false.
        assertFalse(evaluateBattery());
        battery(50, 0);
        assertTrue(evaluateBattery());
        battery(50, 250);
        assertFalse(evaluateBattery());
    }

    @Test
    public void buildInformationScoresMatchingFieldsAgainstAStrictThreshold() {
        ShadowBuild.setProduct("sdk_gphone");
        ShadowBuild.setManufacturer("Genymotion");
        ShadowBuild.setBrand("generic");
        ShadowBuild.setModel("Pixel");
        BuildInformationDetector atThree = new BuildInformationDetector(3, "sdk", "genymotion", "generic", "x", "emulator", "x", "x");
        // Three lists match the values set above: "sdk" inside "sdk_gphone", "genymotion" despite
        // the different case, and "generic". The score is therefore 3.
        assertEquals(3, atThree.evaluateBuildInformation());
        // A score equal to the threshold is not enough, while threshold 2 below gives true.
        assertFalse(atThree.evaluateEmulator());
        assertTrue(new BuildInformationDetector(2, "sdk", "genymotion", "generic", "x", "emulator", "x", "x").evaluateEmulator());
        // getBuildInformation lists each value as "NAME: value" on its own line.
        assertTrue(BuildInformationDetector.getBuildInformation().contains("MANUFACTURER: Genymotion\nMODEL: Pixel\n"));
    }

    @Test
    public void deviceFilesAreReadFromProc() throws Exception {
        // Expectations come from the host's own /proc files, so this test needs a Linux host; the
        // kernel text is expected to end with a newline.
        String version = String.join("\n", Files.readAllLines(Paths.get("/proc/version"))) + "\n";
        List<String> misc = Files.readAllLines(Paths.get("/proc/misc"));
        assertEquals(version, DeviceFileDetector.GetKernelVersion());
        assertEquals(String.join("\n", misc) + "\n", DeviceFileDetector.GetMiscDrivers());
        assertTrue(DeviceFileDetector.GetCpuInfo().contains("processor"));
        // The system report puts "\n\n" after the kernel text's own trailing newline, before the
        // first misc line.
        assertTrue(DeviceFileDetector.GetSystemInformations().contains(version + "\n\n" + misc.get(0)));
        // A /proc/misc line holds a minor number and then the driver name, so the second field is
        // a driver that surely exists.
        String driver = misc.get(0).trim().split("\\s+")[1];
        // The comma list reports true when any one driver in it is present.
        assertTrue(new DeviceFileDetector("no_such_driver," + driver).evaluateEmulator());
        assertFalse(new DeviceFileDetector("no_such_driver").evaluateEmulator());
    }

    /**
     * The detector needs a started activity, and both its command and its patterns are set before
     * it is evaluated.
     */
    private ProcessExecutionResultDetector process(String command, String... patterns) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProcessExecutionResultDetector detector = new ProcessExecutionResultDetector(activity);
        detector.setExecuteCommand(command);
        detector.setEmulatorPatterns(patterns);
        return detector;
    }

    @Test
    public void processOutputMatchingAPatternReportsAnEmulatorOnTheMainThread() throws InterruptedException {
        ProcessExecutionResultDetector detector = process("echo ro.kernel.qemu=1", "qemu=1");
        // The lambda records true only when the match is reported on the main thread.
        detector.evaluateEmulator(result -> results.add(result && Looper.myLooper() == Looper.getMainLooper()));
        idleUntilResult();
        assertEquals(List.of(true), results);
        // The synchronous evaluateEmulator gives the same answer directly, without any looper.
        assertTrue(detector.evaluateEmulator());
        assertFalse(process("echo real device", "qemu=1").evaluateEmulator());
        results.clear();
        // More output than a pipe holds: the shell must not be left blocked on it.
        process("yes qemu=1 | head -n 20000", "qemu=1").evaluateEmulator(receiver);
        idleUntilResult();
        assertEquals(List.of(true), results);
    }

    @Test
    public void processFailuresAndMissingSettingsGiveFalse() throws InterruptedException {
        // A non-zero exit status gives false even though the output matches. A blank command and
        // null patterns also give false.
        assertFalse(process("echo qemu=1; exit 3", "qemu=1").evaluateEmulator());
        assertFalse(process("  ", "qemu=1").evaluateEmulator());
        assertFalse(process("echo qemu=1", (String[]) null).evaluateEmulator());
        process("echo qemu=1; exit 3", "qemu=1").evaluateEmulator(receiver);
        idleUntilResult();
        // A null command reports false at once, with no idling in between, so the list holds both
        // false answers in order.
        process(null, "qemu=1").evaluateEmulator(receiver);
        assertEquals(List.of(false, false), results);
    }
}
