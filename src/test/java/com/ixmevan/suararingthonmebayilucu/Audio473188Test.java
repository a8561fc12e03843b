/*
 * Runs the shared dashboard check on Audio473188: the dashboard row at position 2 must open it,
 * and tapping its second row, Beep B, must start playback.
 */
package com.ixmevan.suararingthonmebayilucu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio473188Test {

    @After
    public void endTheCacheService() {
        Audio473186Test.endCacheService();
    }

    @Test
    public void opensFromTheDashboardAndPlaysATappedTrack() {
        Audio473186Test.opensListsAndPlays(Audio473188.class, 2, "Beep B");
    }
}
