/*
 * Holds the reward hub, offer and linking URLs; volatile makes each write visible to other
 * threads.
 */
package app.lifecycle;

public final class LinkSession {
    public volatile String rewardHubUrl;
    public volatile String offerUrl;
    public volatile String linkingUrl;
}
