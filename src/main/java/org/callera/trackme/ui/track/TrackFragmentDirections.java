/*
 * Builds the navigation directions that TrackFragment hands to its NavController; each wraps only
 * an action id and carries no arguments.
 */
package org.callera.trackme.ui.track;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.callera.trackme.R;

public class TrackFragmentDirections
{
  /**
   * The private constructor leaves only the static factory methods for use.
   */
  private TrackFragmentDirections() {};

  public static NavDirections startTracking() 
  {
    return new ActionOnlyNavDirections(R.id.startTracking);
  }

  public static NavDirections showDetails() 
  {
    return new ActionOnlyNavDirections(R.id.showDetails);
  }
}
