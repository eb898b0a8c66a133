/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas.helper;

/** The host's settings, as the app gave them to the host; all off and no user id until set. */
public final class Yodo1MasHelper {
    private static final Yodo1MasHelper INSTANCE = new Yodo1MasHelper();

    public boolean testMode;
    public boolean testDevice;
    public String userIdentifier;
    public boolean ccpaDoNotSell;
    public boolean coppaAgeRestricted;
    public boolean gdprUserConsent;

    private Yodo1MasHelper() {}

    public static Yodo1MasHelper getInstance() { return INSTANCE; }

    public boolean isTestMode() { return testMode; }

    public boolean isTestDevice() { return testDevice; }

    public String getUserIdentifier() { return userIdentifier; }

    public boolean isCCPADoNotSell() { return ccpaDoNotSell; }

    public boolean isCOPPAAgeRestricted() { return coppaAgeRestricted; }

    public boolean isGDPRUserConsent() { return gdprUserConsent; }
}
