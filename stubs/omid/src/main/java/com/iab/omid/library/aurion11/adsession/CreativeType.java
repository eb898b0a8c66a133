// Stand-in for the Open Measurement SDK enum com.iab.omid.library.aurion11.adsession.CreativeType (not served from a public
// repository). Only the constants the SDK names.
package com.iab.omid.library.aurion11.adsession;

public enum CreativeType {
    HTML_DISPLAY, VIDEO
}
