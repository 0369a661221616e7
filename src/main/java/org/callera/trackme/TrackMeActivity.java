package org.callera.trackme;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.concurrent.Callable;

import org.callera.trackme.view.TrackMeViewModel;
import org.osmdroid.config.Configuration;

/**
 * The app's start: hosts the track list, the drivers' logs and the custom tags behind a bottom
 * bar. A recording fragment takes the back key through the view model while it is shown.
 */
public class TrackMeActivity extends AppCompatActivity implements TrackMeConstants {

    private TrackMeViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ModelCache calls the backend from the screens, on the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
        super.onCreate(savedInstanceState);
        // osmdroid reads its settings before the first map is made
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        setContentView(R.layout.activity_track_me);
        viewModel = ViewModelProviders.of(this).get(TrackMeViewModel.class);
        requestLocationPermissions();

        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavHostFragment navHost = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHost.getNavController();
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_tracks, R.id.navigation_logs, R.id.navigation_tags).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        int navMenuId = getIntent().getIntExtra(EXTRA_NAV_MENU_ID, 0);
        if (navMenuId != 0) {
            navView.setSelectedItemId(navMenuId);
        }
    }

    /**
     * A set back callable decides: it answers true when the default back handling shall follow.
     */
    @Override
    public void onBackPressed() {
        Callable<Boolean> backPressed = viewModel.getBackPressedCallable();
        try {
            if (backPressed != null && !backPressed.call()) {
                return;
            }
        } catch (Exception e) {
            Log.e("TM", "Back handling failed", e);
        }
        super.onBackPressed();
    }

    /**
     * Up goes the way of the back key, so a recording screen asks first.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void requestLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION);
        }
    }
}
