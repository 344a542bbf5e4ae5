package http;

import java.io.IOException;

public final class ResponseParseException extends IOException {
    public ResponseParseException(int statusCode, String path, Throwable cause) {
        super("Failed to parse response [" + statusCode + "] for " + path, cause);
    }
}
