/*
 * Each method only appends the event's name and its arguments, as text, to the session's list, and
 * no argument or call order is checked. The Open Measurement SDK sends these events on to
 * measurement and rejects bad input such as a start whose duration is not positive.
 */
package com.iab.omid.library.linecorp1.adsession.media;

import com.iab.omid.library.linecorp1.adsession.AdSession;

/** Stand-in for the Open Measurement SDK (stubs/): only what OmidApi looks up by reflection; the video events of a session, recorded in the session. */
public final class MediaEvents {
    public final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        return new MediaEvents(session);
    }

    public void start(float duration, float volume) { session.events.add("start " + duration + " " + volume); }
    public void firstQuartile() { session.events.add("firstQuartile"); }
    public void midpoint() { session.events.add("midpoint"); }
    public void thirdQuartile() { session.events.add("thirdQuartile"); }
    public void complete() { session.events.add("complete"); }
    public void pause() { session.events.add("pause"); }
    public void resume() { session.events.add("resume"); }
    public void bufferStart() { session.events.add("bufferStart"); }
    public void bufferFinish() { session.events.add("bufferFinish"); }
    public void skipped() { session.events.add("skipped"); }
    public void volumeChange(float volume) { session.events.add("volumeChange " + volume); }
    public void playerStateChange(PlayerState state) { session.events.add("playerStateChange " + state); }
    public void adUserInteraction(InteractionType type) { session.events.add("adUserInteraction " + type); }
}
