/*
 * Acts as Gson's deserializer for Track. deserialize ignores the JSON element, the type and the
 * context and returns null, so a Track read through it comes out null.
 */
package org.callera.trackme.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class TrackDeserializer implements JsonDeserializer<Track> {
	/** The constant type */
	private static final String DATA_TYPE = "http://www.datainmotion.de/trackme/1.0";

	@Override
	public Track deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		return null;
	}

}
