package io.bidmachine.analytics.internal.G;

import io.bidmachine.analytics.internal.g.h_2;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONObject;

public abstract class g_2 {
    public static final h_2 a(JSONObject json) {
        try {
            return new h_2(json.getString("name"), a(json.getInt("type")), json.optString("reason"));
        } catch (Throwable e) {
            return null;
        }
    }

    public static final JSONObject a(h_2 entry) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", entry.a());
            json.put("type", a(entry.c()));
            json.put("reason", entry.b());
            return json;
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    private static final int a(h_2.a_2 type) {
        switch (type) {
            case UNKNOWN:
                return 2000;
            case MONITOR_INVALID:
                return 2100;
            case MONITOR_NO_CONTENT:
                return 2101;
            case MONITOR_BAD_CONTENT:
                return 2102;
            case READER_INVALID:
                return 2200;
            case READER_NO_CONTENT:
                return 2201;
            case READER_BAD_CONTENT:
                return 2202;
            case READER_NO_ACCESS:
                return 2203;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private static final h_2.a_2 a(int i) {
        switch (i) {
            case 2100:
                return h_2.a_2.MONITOR_INVALID;
            case 2101:
                return h_2.a_2.MONITOR_NO_CONTENT;
            case 2102:
                return h_2.a_2.MONITOR_BAD_CONTENT;
            default:
                switch (i) {
                    case 2200:
                        return h_2.a_2.READER_INVALID;
                    case 2201:
                        return h_2.a_2.READER_NO_CONTENT;
                    case 2202:
                        return h_2.a_2.READER_BAD_CONTENT;
                    case 2203:
                        return h_2.a_2.READER_NO_ACCESS;
                    default:
                        return h_2.a_2.UNKNOWN;
                }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
