// Stand-in for the Open Measurement SDK enum com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose (not served from a public
// repository). Only the constants the SDK names.
package com.iab.omid.library.aurion11.adsession;

public enum FriendlyObstructionPurpose {
    CLOSE_AD, VIDEO_CONTROLS, OTHER
}
