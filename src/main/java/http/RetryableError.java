package http;

public final class RetryableError extends ApiError {
    public RetryableError(int i, Integer num, String str, String str2) {
        super(i, "Error: " + i, true, num, str, str2);
    }
}
