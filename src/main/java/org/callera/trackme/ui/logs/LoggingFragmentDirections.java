/*
 * Builds the navigation action that closes a log as a NavDirections with the closeLog action ID
 * and no arguments.
 */
package org.callera.trackme.ui.logs;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.callera.trackme.R;

public class LoggingFragmentDirections {
	private LoggingFragmentDirections() {
	}

	public static NavDirections closeLog() {
		return new ActionOnlyNavDirections(R.id.closeLog);
	}
}
