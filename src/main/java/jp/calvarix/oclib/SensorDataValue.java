/*
 * Holds one x, y, z float reading, set by the package-private constructor and only read
 * afterwards. equals compares each component with Float.compare, so NaN equals NaN but 0.0f and
 * -0.0f differ.
 */
package jp.calvarix.oclib;

import java.util.Locale;

/**
 * センサーデータ値
 */
public class SensorDataValue {

    private float _x;
    private float _y;
    private float _z;

    /**
     * コンストラクタ(外部からのインスタンス生成を防ぐ)
     * @param x x
     * @param y y
     * @param z z
     */
    SensorDataValue(final float x, final float y, final float z) {
        _x = x;
        _y = y;
        _z = z;
    }

    /**
     * X取得処理
     * @return X
     */
    public float getX() {
        return _x;
    }

    /**
     * Y取得処理
     * @return Y
     */
    public float getY() {
        return _y;
    }

    /**
     * Z取得処理
     * @return Z
     */
    public float getZ() {
        return _z;
    }

    @Override
    public String toString() {
        // The default locale picks the decimal mark, so 1.5f may print as "1.500000" or
        // "1,500000".
        return String.format(Locale.getDefault(), "{ x: %f, y: %f, z: %f }", _x, _y, _z);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SensorDataValue that = (SensorDataValue)o;

        if (Float.compare(that._x, _x) != 0) return false;
        if (Float.compare(that._y, _y) != 0) return false;
        return Float.compare(that._z, _z) == 0;
    }

    @Override
    public int hashCode() {
        // -0.0f != +0.0f is false, so both zeros hash to 0. Objects that are equal still get the
        // same hash.
        int result = (_x != +0.0f ? Float.floatToIntBits(_x) : 0);
        result = 31 * result + (_y != +0.0f ? Float.floatToIntBits(_y) : 0);
        result = 31 * result + (_z != +0.0f ? Float.floatToIntBits(_z) : 0);
        return result;
    }
}
