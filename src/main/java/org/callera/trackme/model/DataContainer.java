package org.callera.trackme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks and the custom tags; Gson reads and writes it as the local data file.
 */
public class DataContainer {

	private List<Track> tracks = new ArrayList<>();
	private List<CustomTag> customTags = new ArrayList<>();

	public List<Track> getTracks() {
		return tracks;
	}

	public List<CustomTag> getCustomTags() {
		return customTags;
	}
}
