// Stand-in for the Open Measurement SDK enum com.iab.omid.library.aurion11.adsession.media.InteractionType (not served
// from a public repository). Only the value the SDK uses.
package com.iab.omid.library.aurion11.adsession.media;

public enum InteractionType {
    CLICK
}
