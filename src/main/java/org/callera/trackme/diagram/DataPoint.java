/*
 * Holds one chart point, a timestamp and an integer value, which Gson serializes for the diagram
 * page.
 */
package org.callera.trackme.diagram;

import java.io.Serializable;

public class DataPoint implements Serializable {
	private static final long serialVersionUID = 4990064484446119372L;

	public long timestamp;

	public int value;

	public DataPoint(long timestamp, int value) {
		this.timestamp = timestamp;
		this.value = value;
	}

}
