/*
 * Runs the shared audio-screen tests against Audio254644 with its six row titles and field names.
 */
package com.mivorio.dev689882.app735469;

public class Audio254644Test extends AudioScreenTest<Audio254644> {
    public Audio254644Test() {
        super(Audio254644.class, new String[] {"Intro", "Theme", "Episode 1", "Live show", "Episode A", "Episode B"},
                "pendingInfoItem", "pendingRequestType");
    }
}
