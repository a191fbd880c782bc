// Stand-in for the Flurry analytics agent's listener: told when the agent starts a session.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
