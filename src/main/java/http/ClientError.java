package http;

public final class ClientError extends ApiError {
    public ClientError(int i, String str, String str2, String str3) {
        super(i, str == null ? "Error: " + i : str, false, null, str2, str3);
    }
}
