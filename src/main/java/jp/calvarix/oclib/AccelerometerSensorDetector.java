/*
 * Flags an emulator when every accelerometer sample collected by GenericSensorDetector is the same
 * and that reading equals one of the configured dummy patterns. A real device shows small changes
 * between readings, which is why only a constant stream can match. setDummyPatterns has to run
 * before evaluation, because checkEmulator reads the array length.
 */
package jp.calvarix.oclib;

import android.content.Context;
import android.hardware.Sensor;

import java.util.Iterator;

public class AccelerometerSensorDetector extends GenericSensorDetector {

    private SensorDataValue[] _dummyPatterns;

    public AccelerometerSensorDetector(Context context, int collectDataTime) {
        super(context, Sensor.TYPE_ACCELEROMETER, collectDataTime);
    }

    /**
     * A null argument is stored as an empty array, and an empty array makes checkEmulator return
     * false.
     */
    public void setDummyPatterns(SensorDataValue[] sensorDataValues) {
        if (sensorDataValues == null) {
            sensorDataValues = new SensorDataValue[0];
        }

        _dummyPatterns = sensorDataValues;
    }

    /**
     * Gives text such as "[ a, b,  ]", with a trailing separator after the last sample.
     */
    private String dumpSensorData() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for (SensorDataValue data: _dataHistory) {
            sb.append(data.toString());
            sb.append(", ");
        }
        sb.append(" ]");
        return sb.toString();
    }


    @Override
    protected boolean checkEmulator() {
        if (_dummyPatterns.length == 0) {
            return false;
        }

        if (isAllDataSameAndMatchDummyPattern()) {
            return true;
        }

        return false;
    }

    /**
     * Example: three samples all (0, 9.8, 0) with (0, 9.8, 0) among the patterns gives true. An
     * empty history gives false, and a single sample counts as all the same.
     */
    private boolean isAllDataSameAndMatchDummyPattern() {
        Iterator<SensorDataValue> it = _dataHistory.iterator();
        if (!it.hasNext()) {
            return false;
        }

        SensorDataValue previousValue = it.next();
        while (it.hasNext()) {
            SensorDataValue v = it.next();
            if (!previousValue.equals(v)) {
                return false;
            }
        }

        // Every sample was compared with the first one, so previousValue is the value they all
        // share.
        for (SensorDataValue dummyPattern : _dummyPatterns) {
            if (dummyPattern.equals(previousValue)) {
                return true;
            }
        }

        return false;
    }
}
