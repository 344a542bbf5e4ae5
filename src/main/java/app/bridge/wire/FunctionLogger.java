package app.bridge.wire;

import co.gartelor.link.api.GartelorLogLevel;
import co.gartelor.link.api.GartelorLogger;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * {@code GartelorLogger} adapter that forwards each log call to a {@code Function1<BridgeLogPayload, Unit>}.
 *
 * <p>{@code level} is lowercased; {@code timestamp} is ISO-8601 UTC via {@code java.time.Instant.now()}.
 */
public final class FunctionLogger implements GartelorLogger {
    public final Function1<BridgeLogPayload, Unit> sink;

    public FunctionLogger(Function1<BridgeLogPayload, Unit> sink) {
        // getClass() acts as a null check. A null sink throws NullPointerException here rather
        // than at the first log call.
        sink.getClass();
        this.sink = sink;
    }

    @Override
    public final void log(GartelorLogLevel level, String tag, String message) {
        level.getClass();
        tag.getClass();
        message.getClass();
        // Locale.ROOT keeps the lowercased level independent of the device locale.
        // Instant.toString() is UTC and ends in Z.
        BridgeLogPayload payload = new BridgeLogPayload(
            Objects.requireNonNull(level.name().toLowerCase(Locale.ROOT)),
            tag,
            message,
            Objects.requireNonNull(Instant.now().toString())
        );
        sink.invoke(payload);
    }
}
