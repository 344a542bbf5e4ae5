/*
 * Lets a DataStore keep the tracking events list as UTF-8 JSON text, using the shared LinkJson
 * configuration. Reading loads the whole stream and decodes it, and a SerializationException
 * becomes a CorruptionException. When nothing is stored yet, DataStore receives one shared empty
 * TrackingEventsListDto as the default value.
 */
package link.tracking;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.SerializationException;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.json.Json;

public final class TrackingEventsStoreSerializer implements Serializer {

    public static final TrackingEventsStoreSerializer instance = new TrackingEventsStoreSerializer();
    public static final TrackingEventsListDto DEFAULT_VALUE = new TrackingEventsListDto();

    @Override
    public Object getDefaultValue() {
        return TrackingEventsStoreSerializer.DEFAULT_VALUE;
    }

    @Override
    public Object readFrom(InputStream input, Continuation continuation) {
        Object decoded;
        try {
            Json json = LinkJson.json;
            DeserializationStrategy deserializer = TrackingEventsListDto.Companion.serializer();
            // The whole input is read into bytes and then into a string before decoding, so the
            // stored data sits in memory in both forms at once.
            decoded = json.decodeFromString(deserializer, StringsKt.decodeToString(ByteStreamsKt.readBytes(input)));
        }
        catch(SerializationException serializationException) {
            // CorruptionException is the type DataStore expects for unreadable data, and the
            // original SerializationException is kept as its cause.
            throw TrackingEventsStoreSerializer.<RuntimeException>rethrow(new CorruptionException("Cannot deserialize tracking events list", serializationException));
        }
        return decoded;
    }

    @Override
    public Object writeTo(Object value, OutputStream output, Continuation continuation) {
        Json json = LinkJson.json;
        SerializationStrategy serializer = TrackingEventsListDto.Companion.serializer();
        try {
            // The value is encoded into a single JSON string and written in one call; an
            // IOException passes through unchanged.
            output.write(StringsKt.encodeToByteArray(json.encodeToString(serializer, ((TrackingEventsListDto)value))));
        } catch (IOException e) {
            throw TrackingEventsStoreSerializer.<RuntimeException>rethrow(e);
        }
        return Unit.INSTANCE;
    }

    /**
     * Throws {@code e} unchanged. DataStore's Serializer is a Kotlin interface whose methods declare no
     * checked exceptions, yet DataStore expects CorruptionException and IOException from them.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable e) throws E {
        throw (E) e;
    }
}
