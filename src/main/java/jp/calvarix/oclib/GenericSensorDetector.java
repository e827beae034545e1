package jp.calvarix.oclib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for sensor-based emulator checks. evaluateEmulator registers a listener for the
 * sensor type passed in and records x, y, z samples into _dataHistory. It stops at ten samples, at
 * the first event after the collect time, or at a timer set to the collect time plus 200 ms,
 * whichever comes first. onFinished then unregisters the listener and passes the subclass's
 * checkEmulator verdict to the receiver. A missing sensor or an exception reports false straight
 * away.
 */
public abstract class GenericSensorDetector {

    /**
     * The capacity is only an initial size. Collection ends once the size reaches ten, and each
     * evaluateEmulator starts with an empty history.
     */
    protected List<SensorDataValue> _dataHistory = new ArrayList<>(_historyCapacity);

    /**
     * A compile-time constant, so the instance field initializer above can use it although it is
     * declared later.
     */
    private static final int _historyCapacity = 10;

    private SensorManager _sensorManager;
    private int _sensorType;

    private SensorEventListener _eventListener;
    private IEmulatorDetectReceiver _emulatorDetectReceiver;

    /**
     * Collection window in milliseconds.
     */
    private final long _collectDataTime;
    private Context _context;

    abstract protected boolean checkEmulator();

    protected GenericSensorDetector(Context context, int sensorType, int collectDataTime) {
        _context = context;
        _sensorType = sensorType;
        _collectDataTime = collectDataTime;
    }

    public void evaluateEmulator(IEmulatorDetectReceiver emulatorDetectReceiver) {
        try {
            _emulatorDetectReceiver = emulatorDetectReceiver;
            // Cleared on every call, so samples from an earlier run never count.
            _dataHistory.clear();
            _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);

            // Despite the local name, this is whichever sensor type the subclass asked for.
            final Sensor accelerationSensor = _sensorManager.getDefaultSensor(_sensorType);
            if (accelerationSensor == null) {
                // if there is no such sensor,
                // ignore this check.
                _emulatorDetectReceiver.onReceived(false);
                return;
            }

            final long startTime = System.currentTimeMillis();
            final Runnable onFinishedTask = new Runnable() {
                @Override
                public void run() {
                    onFinished();
                }
            };

            final Handler handler = new Handler();
            // The extra 200 ms lets the listener normally finish first; the timer only matters
            // when no events arrive.
            handler.postDelayed(onFinishedTask, _collectDataTime + 200);

            _eventListener = new SensorEventListener() {
                public void onSensorChanged(SensorEvent event) {

                    long currentTime = System.currentTimeMillis();

                    // Events with fewer than three values are skipped but still trigger the time
                    // check below.
                    if (event.values.length >= 3) {
                        SensorDataValue data = new SensorDataValue(event.values[0], event.values[1], event.values[2]);
                        _dataHistory.add(data);
                    }

                    // Example: with 1000 ms, collection ends on the tenth sample or on the first
                    // event after 1000 ms, whichever happens first.
                    if (currentTime - startTime > _collectDataTime || _dataHistory.size() >= _historyCapacity) {
                        // Collect sensor data until time is up or history is full, then execute emulator check.
                        onFinished();
                        // Cancels the fallback timer so the receiver is not called a second time.
                        handler.removeCallbacks(onFinishedTask);
                    }
                }

                // Do nothing.
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };

            // SENSOR_DELAY_GAME asks for frequent updates, so ten samples usually arrive well
            // inside the window.
            _sensorManager.registerListener(_eventListener, accelerationSensor, SensorManager.SENSOR_DELAY_GAME);

        } catch (Exception e) {
            // Any setup failure is reported as not an emulator.
            _emulatorDetectReceiver.onReceived(false);
        }
    }

    /**
     * Unregisters before checking, so no new samples change the history while checkEmulator reads
     * it.
     */
    public void onFinished() {
        if (_eventListener != null) {
            _sensorManager.unregisterListener(_eventListener);
        }

        _emulatorDetectReceiver.onReceived(checkEmulator());
    }
}
