package http;

import java.io.IOException;

public final class ResponseParseException extends IOException {
    public ResponseParseException(int i, String str, Throwable th) {
        super("Failed to parse response [" + i + "] for " + str, th);
    }
}
