package http;

public abstract class ErrorFactoryKt {
    public static final ApiError create(int i, Integer num, LinkAccountErrorResponse linkAccountErrorResponse) {
        String str = linkAccountErrorResponse != null ? linkAccountErrorResponse.message : null;
        String str2 = linkAccountErrorResponse != null ? linkAccountErrorResponse.timestamp : null;
        if (str2 == null) {
            str2 = "";
        }
        String str3 = linkAccountErrorResponse != null ? linkAccountErrorResponse.path : null;
        String str4 = str3 != null ? str3 : "";
        // Rate limiting and server errors are retryable.
        if (i == 429) {
            return new RetryableError(i, num, str2, str4);
        }
        return 500 <= i && i < 600 ? new RetryableError(i, num, str2, str4) : new ClientError(i, str, str2, str4);
    }
}
