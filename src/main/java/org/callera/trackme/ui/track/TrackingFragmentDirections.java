/*
 * Builds navigation directions for the closeTracking action, a destination change that carries no
 * arguments.
 */
package org.callera.trackme.ui.track;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.callera.trackme.R;

public class TrackingFragmentDirections
{
    /**
     * Private so the class only serves its static factory.
     */
    private TrackingFragmentDirections()
    {
    }

    public static NavDirections closeTracking()
    {
        return new ActionOnlyNavDirections( R.id.closeTracking );
    }
}
