/*
 * Builds the navigation directions for the two actions that leave the drivers' log screen. Each
 * factory wraps one action id with no arguments, and the private constructor blocks instances.
 */
package org.callera.trackme.ui.logs;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.callera.trackme.R;

public class DriversLogFragmentDirections {
    private DriversLogFragmentDirections() {
    }

    public static NavDirections startLog() {
        return new ActionOnlyNavDirections(R.id.startLog);
    }

    public static NavDirections showDetails() {
        return new ActionOnlyNavDirections(R.id.showDetails);
    }

}
