// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.adsession.AdSessionContext (not served
// from a public repository). Only the HTML and native factories the SDK calls; it holds the values given.
package com.iab.omid.library.aurion11.adsession;

import android.webkit.WebView;
import java.util.List;

/**
 * Only keeps the values its two factories get: the HTML factory keeps a web view, and the native
 * factory keeps a script and verification resources, with the web view left null.
 */
public final class AdSessionContext {
    private final Partner partner;
    private final WebView webView;
    private final String contentUrl;
    private final String customReferenceData;
    private String omidJsScript;
    private List<VerificationScriptResource> verificationScriptResources;

    private AdSessionContext(Partner partner, WebView webView, String contentUrl, String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl,
            String customReferenceData) {
        return new AdSessionContext(partner, webView, contentUrl, customReferenceData);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScript,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl,
            String customReferenceData) {
        AdSessionContext context = new AdSessionContext(partner, null, contentUrl, customReferenceData);
        context.omidJsScript = omidJsScript;
        context.verificationScriptResources = verificationScriptResources;
        return context;
    }
}
