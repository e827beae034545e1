/*
 * Reads the battery-changed broadcast and, asynchronously, tells IEmulatorDetectReceiver whether
 * the battery level and temperature exactly match a configured dummy pattern. evaluateEmulator
 * registers a receiver and posts a one-second timeout on a Handler. Whichever fires first,
 * broadcast or timeout, calls onFinished, which reports the verdict and unregisters the receiver.
 * setDummyPatterns has to be called before evaluateEmulator, because checkEmulator reads the array
 * length.
 */
package jp.calvarix.oclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

public class BatteryInformationDetector {

    private BatteryInfoValue _batteryInfo;
    private Context _context;
    private BroadcastReceiver _broadcastReceiver;
    private BatteryInfoValue[] _dummyPatterns;
    private IEmulatorDetectReceiver _emulatorDetectReceiver;
    /**
     * Wait in milliseconds before reporting without battery data.
     */
    private final long _receiveDataTimeout = 1000;

    public BatteryInformationDetector(Context context) {
        _context = context;
    }

    /**
     * A null argument becomes an empty array, which makes every check report false.
     */
    public void setDummyPatterns(BatteryInfoValue[] batteryInfoValues) {
        if (batteryInfoValues == null) {
            batteryInfoValues = new BatteryInfoValue[0];
        }

        _dummyPatterns = batteryInfoValues;
    }

    /**
     * Evaluate emulator by current battery information. (asynchronous method)
     */
    public void evaluateEmulator(IEmulatorDetectReceiver emulatorDetectReceiver) {
        _emulatorDetectReceiver = emulatorDetectReceiver;

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
        // current state at once.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // Set time limit of waiting response.
        final Runnable onFinishedTask = new Runnable() {
            @Override
            public void run() {
                onFinished();
            }
        };

        // Handler() binds to the calling thread's Looper, so evaluateEmulator has to run on a
        // thread that has one, such as the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(onFinishedTask, _receiveDataTimeout);
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // get battery level and temperature
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // Both fall back to -1 when the extra is missing. The temperature is in tenths of
                // a degree Celsius, so 25.0 °C arrives as 250, and dummy patterns must use the
                // same units.
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

                _batteryInfo = new BatteryInfoValue(level, temperature);

                // Removing the pending timeout stops it from reporting a second time once the
                // broadcast has already finished the check.
                onFinished();
                handler.removeCallbacks(onFinishedTask);
            }
        };

        _context.registerReceiver(_broadcastReceiver, filter);
    }

    /**
     * Reports first and unregisters second, so the receiver gets its answer even if unregistering
     * throws.
     */
    private void onFinished() {
        _emulatorDetectReceiver.onReceived(checkEmulator());

        _context.unregisterReceiver(_broadcastReceiver);
    }

    private boolean checkEmulator() {
        if (_dummyPatterns.length == 0) {
            return false;
        }

        // Null when the timeout fired before any broadcast arrived, and that counts as not an
        // emulator.
        if (_batteryInfo == null) {
            return false;
        }

        for (BatteryInfoValue dummyPattern: _dummyPatterns) {
            if (_batteryInfo.equals(dummyPattern)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Value pair compared field by field, so a live reading can be matched against the dummy
     * patterns.
     */
    public static class BatteryInfoValue {
        private int _level;
        private int _temperature;

        public BatteryInfoValue(int level, int temperature) {
            _level = level;
            _temperature = temperature;
        }

        public int getLevel() {
            return _level;
        }

        public int getTemperature() {
            return _temperature;
        }

        @Override
        public String toString() {
            return String.format(
                    "{ level: %s, temperature: %s }",
                    _level, _temperature);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (obj == null || getClass() != obj.getClass())
                return false;

            BatteryInfoValue batteryInfoValue = (BatteryInfoValue) obj;

            if (_temperature != batteryInfoValue._temperature) {
                return false;
            }

            if (_level != batteryInfoValue._level) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Example: level 50, temperature 250 gives 31 * 250 + 50 = 7800; values that are equal
            // always give equal hashes.
            int result = _temperature;
            result = 31 * result + _level;
            return result;
        }
    }
}
