package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TrackMeActivityTest extends AppTestBase {

    @Test
    public void startsOnTheTrackList() {
        ActivityController<TrackMeActivity> controller = Robolectric.buildActivity(TrackMeActivity.class).setup();
        idle();
        TrackMeActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        assertNotNull(list);
    }
}
