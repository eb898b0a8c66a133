// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.adsession.Partner (not served from a
// public repository). Only the members the SDK calls.
package com.iab.omid.library.aurion11.adsession;

public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
