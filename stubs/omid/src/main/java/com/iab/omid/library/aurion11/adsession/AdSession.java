// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.adsession.AdSession (not served from a
// public repository). Only the members the SDK calls; it keeps the registered view, obstructions and start/finish
// state and measures nothing.
package com.iab.omid.library.aurion11.adsession;

import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private View adView;
    private final List<View> friendlyObstructions = new ArrayList<>();
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        adView = view;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        friendlyObstructions.add(view);
    }

    public void removeAllFriendlyObstructions() {
        friendlyObstructions.clear();
    }

    public void start() {
        started = true;
    }

    public void finish() {
        finished = true;
    }
}
