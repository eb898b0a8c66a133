// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.adsession.AdSession (not served from a
// public repository). Only the members the SDK calls; it keeps the registered view, obstructions and start/finish
// state and measures nothing. Every session is kept in SESSIONS with what happened to it (events: created, started,
// what its AdEvents and MediaEvents report, finished), for the example runner to print.
package com.iab.omid.library.aurion11.adsession;

import android.view.View;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdSession {
    public static final List<AdSession> SESSIONS = Collections.synchronizedList(new ArrayList<>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private View adView;
    private final List<View> friendlyObstructions = new ArrayList<>();
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
        events.add("created");
        SESSIONS.add(this);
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
        events.add("started");
    }

    public void finish() {
        finished = true;
        events.add("finished");
    }

    @Override
    public String toString() {
        return configuration.creativeType + ": " + String.join(", ", events);
    }
}
