/*
 * Starts TrackMeActivity under Robolectric and checks its navigation: the start destination and
 * bottom bar, the permission request when fine location is denied, and the tab chosen by the nav
 * menu extra. It also checks how the back key goes first to TrackMeViewModel's callable. The
 * navController and shownFragment helpers are shared with TrackScreensTest to read the current
 * destination and the fragment it shows.
 */
package org.callera.trackme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.StrictMode;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.concurrent.atomic.AtomicInteger;

import org.callera.trackme.ui.logs.DriversLogFragment;
import org.callera.trackme.ui.track.TrackFragment;
import org.callera.trackme.view.TrackMeViewModel;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * TrackMeActivity is the start of the fragment screens: the track list behind a bottom
 * bar, the location permission request, the tm.extra.NAV_MENU extra and the back hand-over to
 * TrackMeViewModel.
 */
public class TrackMeActivityTest extends AppTestBase {

    @Test
    public void opensOnTheTrackListWithTheBottomBar() {
        // A policy that kills the process on network use is set first, so its replacement during
        // start can be seen. The policies are compared by toString.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build());
        TrackMeActivity activity = start(null);
        // the screens' backend calls run on the main thread: the start allows its network access
        assertEquals(new StrictMode.ThreadPolicy.Builder().penaltyDeath().build().toString(),
                StrictMode.getThreadPolicy().toString());

        // The start destination is the track list, shown by TrackFragment.
        assertEquals(R.id.navigation_tracks, navController(activity).getCurrentDestination().getId());
        assertTrue(shownFragment(activity) instanceof TrackFragment);
        RecyclerView list = activity.findViewById(R.id.track_list);
        assertNotNull(list);
        assertNotNull(activity.findViewById(R.id.add_track));

        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        Menu menu = navView.getMenu();
        // Three tabs in this order: tracks, logs, tags, with tracks selected.
        assertEquals(3, menu.size());
        assertEquals(R.id.navigation_tracks, menu.getItem(0).getItemId());
        assertEquals(R.id.navigation_logs, menu.getItem(1).getItemId());
        assertEquals(R.id.navigation_tags, menu.getItem(2).getItemId());
        assertEquals(R.id.navigation_tracks, navView.getSelectedItemId());

        // the permission is granted by AppTestBase, so nothing is asked
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void asksForTheLocationPermissionWhenItIsNotGranted() {
        // Denied before the activity starts, so the start finds the permission missing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        TrackMeActivity activity = start(null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission was requested", request);
        // The request carries the LOCATION_PERMISSION request code and asks for fine location
        // only.
        assertEquals(TrackMeConstants.LOCATION_PERMISSION, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // the track list is shown all the same
        assertEquals(R.id.navigation_tracks, navController(activity).getCurrentDestination().getId());
    }

    @Test
    public void honoursTheNavMenuExtra() {
        // The extra holds a menu item id, here the logs tab, so the activity opens on
        // DriversLogFragment instead of the track list.
        Intent intent = new Intent(app, TrackMeActivity.class)
                .putExtra(TrackMeConstants.EXTRA_NAV_MENU_ID, R.id.navigation_logs);

        TrackMeActivity activity = start(intent);

        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        assertEquals(R.id.navigation_logs, navView.getSelectedItemId());
        assertEquals(R.id.navigation_logs, navController(activity).getCurrentDestination().getId());
        assertTrue(shownFragment(activity) instanceof DriversLogFragment);
    }

    @Test
    public void backIsHandedToTheViewModelsCallableWhileOneIsSet() {
        TrackMeActivity activity = start(null);
        NavController nav = navController(activity);
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        // The test first leaves the start destination, so default back handling has somewhere to
        // return to.
        navView.setSelectedItemId(R.id.navigation_tags);
        idle();
        assertEquals(R.id.navigation_tags, nav.getCurrentDestination().getId());

        // ViewModelProviders.of(activity) returns the activity-scoped instance, the same one the
        // activity's back handling uses.
        TrackMeViewModel viewModel = ViewModelProviders.of(activity).get(TrackMeViewModel.class);
        AtomicInteger calls = new AtomicInteger();

        // false: the callable took the back key, nothing else happens
        viewModel.setBackPressedCallable(() -> {
            calls.incrementAndGet();
            return false;
        });
        activity.onBackPressed();
        idle();
        assertEquals(1, calls.get());
        assertEquals(R.id.navigation_tags, nav.getCurrentDestination().getId());
        assertFalse(activity.isFinishing());

        // true: the default back handling follows and goes back to the track list
        viewModel.setBackPressedCallable(() -> {
            calls.incrementAndGet();
            return true;
        });
        activity.onBackPressed();
        idle();
        assertEquals(2, calls.get());
        assertEquals(R.id.navigation_tracks, nav.getCurrentDestination().getId());
        assertFalse(activity.isFinishing());

        // none set: back on the start destination leaves the app
        viewModel.setBackPressedCallable(null);
        // With no callable set and the track list as the current destination, back finishes the
        // activity, and the call count stays at 2.
        activity.onBackPressed();
        idle();
        assertEquals(2, calls.get());
        assertTrue(activity.isFinishing());
    }

    private TrackMeActivity start(Intent intent) {
        TrackMeActivity activity = Robolectric.buildActivity(TrackMeActivity.class, intent).setup().get();
        // idle() lets the navigation and fragment work queued during start finish before the
        // caller looks at views.
        idle();
        return activity;
    }

    static NavController navController(TrackMeActivity activity) {
        // Looks up the NavController of the nav_host_fragment container in the activity's layout.
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    static Fragment shownFragment(TrackMeActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        // The NavHostFragment's child manager marks the current destination's fragment as primary
        // navigation fragment, so this returns the fragment on screen.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
