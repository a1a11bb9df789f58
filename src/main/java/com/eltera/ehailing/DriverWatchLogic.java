/*
 * Stateless rules for a driver watch: decide compares the previous pending count and cancel id
 * with fresh values to choose which alerts ring, and credit maps remaining km to a level and rings
 * when it worsens. Callers keep the returned values and pass them back on the next call.
 */
package com.eltera.ehailing;

final class DriverWatchLogic {
    static final int BASELINE = -1;
    static final int CREDIT_EMPTY = 2;
    static final int CREDIT_LOW = 1;
    static final int CREDIT_OK = 0;
    static final double LOW_CREDIT_KM = 15.0d;

    static final class Credit {
        final int level;
        final boolean ring;

        Credit(boolean ring, int level) {
            this.ring = ring;
            this.level = level;
        }
    }

    private DriverWatchLogic() {
    }

    static Out decide(int lastPending, long lastCancelId, boolean enabled, int pendingCount, long cancelId, boolean muted) {
        if (!enabled) {
            return new Out(false, false, BASELINE, 0L);
        }
        int pc = Math.max(0, pendingCount);
        // A lastPending of -1 marks the first reading: values become the baseline without ringing,
        // so jobs already waiting at startup stay silent.
        if (lastPending == BASELINE) {
            return new Out(false, false, pc, cancelId);
        }
        boolean ringCancel = cancelId != 0 && cancelId != lastCancelId;
        // Rings only on the change from zero to some pending, e.g. last 0 and now 3 rings, but
        // last 2 and now 3 does not.
        boolean ringNew = lastPending == 0 && pc > 0 && !muted;
        // A zero cancel id means none arrived, so the last one is kept.
        long newCancelId = cancelId != 0 ? cancelId : lastCancelId;
        return new Out(ringNew, ringCancel, pc, newCancelId);
    }

    static Credit credit(int lastLevel, double km) {
        if (Double.isNaN(km) || Double.isInfinite(km)) {
            return new Credit(false, lastLevel);
        }
        int level = creditLevel(km);
        // Rings only when the level rises: last 0 with km 10 gives level 1 and rings, while a
        // repeat of level 1 stays silent.
        return new Credit(level > lastLevel, level);
    }

    static int creditLevel(double km) {
        // Zero or negative km is empty (2), up to 15 is low (1), above that is ok (0); e.g. 20 km
        // gives 0.
        if (km <= 0.0d) {
            return CREDIT_EMPTY;
        }
        return km <= LOW_CREDIT_KM ? CREDIT_LOW : CREDIT_OK;
    }

    static final class Out {
        final boolean ringCancel;
        final boolean ringNew;
        final long newCancelId;
        final int newPending;

        Out(boolean ringNew, boolean ringCancel, int newPending, long newCancelId) {
            this.ringNew = ringNew;
            this.ringCancel = ringCancel;
            this.newPending = newPending;
            this.newCancelId = newCancelId;
        }
    }
}
