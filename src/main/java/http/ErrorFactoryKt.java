package http;

public abstract class ErrorFactoryKt {
    public static final ApiError create(int statusCode, Integer retryAfterSeconds, LinkAccountErrorResponse errorBody) {
        String message = errorBody != null ? errorBody.message : null;
        String timestamp = errorBody != null ? errorBody.timestamp : null;
        if (timestamp == null) {
            timestamp = "";
        }
        String bodyPath = errorBody != null ? errorBody.path : null;
        String path = bodyPath != null ? bodyPath : "";
        // Rate limiting and server errors are retryable.
        if (statusCode == 429) {
            return new RetryableError(statusCode, retryAfterSeconds, timestamp, path);
        }
        return 500 <= statusCode && statusCode < 600 ? new RetryableError(statusCode, retryAfterSeconds, timestamp, path) : new ClientError(statusCode, message, timestamp, path);
    }
}
