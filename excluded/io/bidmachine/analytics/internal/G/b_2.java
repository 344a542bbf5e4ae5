package io.bidmachine.analytics.internal.G;

import java.util.Date;

import kotlin.NoWhenBranchMatchedException;
import kotlin.math.MathKt;

public abstract class b_2 {
    public static final a_2 b(io.bidmachine.analytics.internal.g.c_2 data) {
        return new a_2(data.b(), data.f(), io.bidmachine.analytics.internal.I.g_2.a(new Date(data.c())), a(data.a()), a(data), a(data.e()));
    }

    private static final int a(io.bidmachine.analytics.internal.g.a_2 format) {
        switch (format) {
            case BANNER:
                return 1;
            case INTERSTITIAL:
                return 2;
            case REWARDED:
                return 3;
            case NATIVE:
                return 4;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private static final int a(io.bidmachine.analytics.internal.g.g_2 precision) {
        switch (precision) {
            case PRECISE:
                return 1;
            case ESTIMATED:
                return 2;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    // Drops the milliseconds of the timestamp and subtracts d() scaled by 10^12.
    private static final long a(io.bidmachine.analytics.internal.g.c_2 data) {
        long offset = MathKt.roundToLong(data.d() * 1000000000000L);
        long timeMillis = data.c();
        return (timeMillis - (timeMillis % 1000)) - offset;
    }
}
