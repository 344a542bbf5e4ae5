/*
 * Holds a fixed set of two host names as a shared constant.
 */
package app.webview;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class TrustedDomains {
    public static final Set<String> TRUSTED_DOMAINS = SetsKt.setOf("partner.example", "partner-alt.example");
}
