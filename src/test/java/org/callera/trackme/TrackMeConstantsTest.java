/*
 * Checks that getTags lists a track's type before its tag, drops empty or null values, and returns
 * an empty list for a null track.
 */
package org.callera.trackme;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.callera.trackme.model.Track;
import org.junit.Test;

public class TrackMeConstantsTest {

    @Test
    public void getTagsListsTypeThenTagSkippingBlanks() {
        Track t = new Track();
        t.setTag("car");
        t.setType("Business");
        assertEquals(Arrays.asList("Business", "car"), TrackMeConstants.getTags(t));
        // An empty type is dropped just like a null one.
        t.setType("");
        assertEquals(Collections.singletonList("car"), TrackMeConstants.getTags(t));
        t.setTag(null);
        assertEquals(Collections.emptyList(), TrackMeConstants.getTags(t));
        assertEquals(Collections.emptyList(), TrackMeConstants.getTags(null));
    }
}
