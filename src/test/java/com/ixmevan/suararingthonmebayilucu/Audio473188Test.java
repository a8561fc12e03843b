package com.ixmevan.suararingthonmebayilucu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio473188Test {

    @Test
    public void opensFromTheDashboardAndPlaysATappedTrack() {
        Audio473186Test.opensListsAndPlays(Audio473188.class, 2, "Beep B");
    }
}
