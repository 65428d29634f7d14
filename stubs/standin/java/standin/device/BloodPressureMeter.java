// Stand-in for the FSRKB_BT-001 blood-pressure meter (test scope), played through Robolectric's
// Bluetooth shadows by StandInDevice. Service FFF0, one characteristic FFF6 for notify and write.
package standin.device;

import android.os.SystemClock;

/**
 * Commands (BE B0 01 op crc, crc = CRC-8/MAXIM of the first 4 bytes; others are ignored):
 * C0 start, C1 stop, C2 hello (no answer). Start plays the pressure steps given to measurement()
 * as D0 C2 04 00 P_hi P_lo frames, one every stepMs, then the result (D0 C2 05 CC high low pulse 00)
 * or, when error() was set, the error frame D0 C2 05 00 0N 00 00 00. Stop and link loss end it.
 */
public class BloodPressureMeter extends StandInDevice {

    public static final String NAME = "FSRKB_BT-001";
    private static final Object MEASURING = new Object();

    private int[] mSteps = {};
    private long mStepMs = 200;
    private int mHigh = 120;
    private int mLow = 80;
    private int mPulse = 72;
    private int mError;
    private boolean mMeasuring;

    public BloodPressureMeter(String address) {
        super(address, NAME, uuid("FFF6"), uuid("FFF6"));
    }

    /** The cuff pressures (mmHg) reported after a start, one every stepMs. */
    public BloodPressureMeter measurement(long stepMs, int... pressureSteps) {
        mStepMs = stepMs;
        mSteps = pressureSteps.clone();
        return this;
    }

    /** The result a measurement ends with (each value one byte, 0..255). Clears error(). */
    public BloodPressureMeter result(int high, int low, int pulse) {
        mHigh = high;
        mLow = low;
        mPulse = pulse;
        mError = 0;
        return this;
    }

    /** Ends the next measurements with error code 1..7 instead of a result; 0 clears it. */
    public BloodPressureMeter error(int code) {
        mError = code;
        return this;
    }

    public boolean isMeasuring() {
        return mMeasuring;
    }

    public boolean sendPressure(int mmHg) {
        return sendFrame(new byte[]{(byte) 0xD0, (byte) 0xC2, 0x04, 0, (byte) (mmHg >> 8), (byte) mmHg});
    }

    public boolean sendResult(int high, int low, int pulse) {
        return sendFrame(new byte[]{(byte) 0xD0, (byte) 0xC2, 0x05, (byte) 0xCC, (byte) high, (byte) low, (byte) pulse, 0});
    }

    public boolean sendError(int code) {
        return sendFrame(new byte[]{(byte) 0xD0, (byte) 0xC2, 0x05, 0, (byte) code, 0, 0, 0});
    }

    @Override
    protected void onCommand(byte[] data) {
        if (data.length != 5 || data[0] != (byte) 0xBE || data[1] != (byte) 0xB0 || data[2] != 0x01
                || crc8(data, 4) != (data[4] & 0xFF)) {
            return;
        }
        if (data[3] == (byte) 0xC0 && !mMeasuring) {
            mMeasuring = true;
            long start = SystemClock.uptimeMillis();
            for (int i = 0; i < mSteps.length; i++) {
                final int pressure = mSteps[i];
                mHandler.postAtTime(() -> sendPressure(pressure), MEASURING, start + (i + 1) * mStepMs);
            }
            final int error = mError;
            mHandler.postAtTime(() -> {
                mMeasuring = false;
                if (error != 0) {
                    sendError(error);
                } else {
                    sendResult(mHigh, mLow, mPulse);
                }
            }, MEASURING, start + (mSteps.length + 1) * mStepMs);
        } else if (data[3] == (byte) 0xC1) {
            mHandler.removeCallbacksAndMessages(MEASURING);
            mMeasuring = false;
        }
    }

    @Override
    protected void onLinkDown() {
        mMeasuring = false;
    }

    /** CRC-8/MAXIM: reflected, polynomial 0x8C, initial 0. */
    static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
            }
        }
        return crc;
    }
}
