package http;

public final class RetryableError extends ApiError {
    public RetryableError(int statusCode, Integer retryAfterSeconds, String timestamp, String path) {
        super(statusCode, "Error: " + statusCode, true, retryAfterSeconds, timestamp, path);
    }
}
