package http;

public final class ClientError extends ApiError {
    public ClientError(int statusCode, String message, String timestamp, String path) {
        super(statusCode, message == null ? "Error: " + statusCode : message, false, null, timestamp, path);
    }
}
