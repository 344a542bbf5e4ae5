package app.lifecycle;

public final class Credentials {
    public volatile String refreshToken;
    public volatile String sessionKey;
    public volatile String token;
}
