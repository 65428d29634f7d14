// Stand-in for the BK3432-GATT thermometer (test scope), played through Robolectric's Bluetooth
// shadows by StandInDevice. Service FFF0, notify FFF1, write FFF2.
package standin.device;

/**
 * Commands are 11 bytes AA op ...: F1 01/00 measuring on/off (on sends a reading at once and,
 * with streamEvery(ms), one every ms while on), F3/F4 set the high/low alarm (tenths, big-endian),
 * F5 asks for them (answer BB F5 H_hi H_lo L_hi L_lo), F2 calibration (kept, not applied).
 * Readings are BB F1 T_hi T_lo B_hi B_lo: temperature in tenths of a degree C, battery as the app
 * reads it (B/10 percent, so 875 is 87.5 %).
 */
public class Thermometer extends StandInDevice {

    public static final String NAME = "BK3432-GATT";

    private float mTemperature = 36.5f;
    private int mBattery = 1000;
    private float mHigh = 37.5f;
    private float mLow = 36.0f;
    private long mStreamMs;
    private boolean mMeasuring;
    private byte[] mCalibration;

    public Thermometer(String address) {
        super(address, NAME, uuid("FFF1"), uuid("FFF2"));
    }

    /** The reading sent while measuring. */
    public Thermometer reading(float celsius, int battery) {
        mTemperature = celsius;
        mBattery = battery;
        return this;
    }

    /** The alarm values the device holds (answered to AA F5, changed by AA F3/F4). */
    public Thermometer thresholds(float high, float low) {
        mHigh = high;
        mLow = low;
        return this;
    }

    /** While measuring, send the current reading every ms (0: only when switched on). */
    public Thermometer streamEvery(long ms) {
        mStreamMs = ms;
        return this;
    }

    public boolean sendTemperature(float celsius, int battery) {
        int t = Math.round(celsius * 10);
        return sendFrame(new byte[]{(byte) 0xBB, (byte) 0xF1, (byte) (t >> 8), (byte) t, (byte) (battery >> 8), (byte) battery});
    }

    public boolean sendThresholds() {
        int h = Math.round(mHigh * 10);
        int l = Math.round(mLow * 10);
        return sendFrame(new byte[]{(byte) 0xBB, (byte) 0xF5, (byte) (h >> 8), (byte) h, (byte) (l >> 8), (byte) l});
    }

    public float getHigh() {
        return mHigh;
    }

    public float getLow() {
        return mLow;
    }

    public boolean isMeasuring() {
        return mMeasuring;
    }

    /** The last AA F2 frame the app sent, or null. */
    public byte[] getCalibration() {
        return mCalibration;
    }

    @Override
    protected void onCommand(byte[] data) {
        if (data.length != 11 || data[0] != (byte) 0xAA) {
            return;
        }
        float tenths = ((data[2] & 0xFF) << 8 | (data[3] & 0xFF)) / 10f;
        switch (data[1]) {
            case (byte) 0xF1:
                mMeasuring = data[2] == 1;
                mHandler.removeCallbacks(mStream);
                if (mMeasuring) {
                    mStream.run();
                }
                break;
            case (byte) 0xF2:
                mCalibration = data.clone();
                break;
            case (byte) 0xF3:
                mHigh = tenths;
                break;
            case (byte) 0xF4:
                mLow = tenths;
                break;
            case (byte) 0xF5:
                sendThresholds();
                break;
            default:
                break;
        }
    }

    private final Runnable mStream = new Runnable() {
        @Override
        public void run() {
            sendTemperature(mTemperature, mBattery);
            if (mStreamMs > 0) {
                mHandler.postDelayed(this, mStreamMs);
            }
        }
    };

    @Override
    protected void onLinkDown() {
        mMeasuring = false;
    }
}
