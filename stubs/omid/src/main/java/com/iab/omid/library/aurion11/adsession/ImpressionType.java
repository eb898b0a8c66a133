// Stand-in for the Open Measurement SDK enum com.iab.omid.library.aurion11.adsession.ImpressionType (not served from a public
// repository). Only the constants the SDK names.
package com.iab.omid.library.aurion11.adsession;

public enum ImpressionType {
    BEGIN_TO_RENDER
}
