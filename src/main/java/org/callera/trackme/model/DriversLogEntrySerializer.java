/*
 * Turns a DriversLogEntry into a flat JSON object for Gson. The object carries a fixed _type
 * marker, times as formatted strings and the log type as text, while the other fields are handed
 * to the context as they are. Each call builds a new object from the entry's getters.
 */
package org.callera.trackme.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

public class DriversLogEntrySerializer implements JsonSerializer<DriversLogEntry> {
	/** The constant type */
	private static final String DATA_TYPE = "http://www.datainmotion.de/trackme/1.0#//DriversLogEntry";
	/** The simple date format for the start- and endtime */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
	
	
	@Override
	public JsonElement serialize(DriversLogEntry dle, Type typeOfSrc, JsonSerializationContext context) {
		/* Build the json object */
		JsonObject object = new JsonObject();
		object.add("_type", context.serialize(DATA_TYPE));
		object.add("logId", context.serialize(dle.getLogId()));
		object.add("trackId", context.serialize(dle.getTrackId()));
		// Both times are formatted to strings here, so the context sees a plain String rather than
		// a date object.
		object.add("startTime", context.serialize(sdf.format(dle.getStartTime())));
		object.add("endTime", context.serialize(sdf.format(dle.getEndTime())));
		object.add("startCounter", context.serialize(dle.getStartCounter()));
		object.add("endCounter", context.serialize(dle.getEndCounter()));
		object.add("comment", context.serialize(dle.getComment()));
		object.add("driver", context.serialize(dle.getDriver()));
		object.add("address", context.serialize(dle.getAddress()));
		// The log type is written as its toString text and not passed to the context as an enum.
		object.add("logType", context.serialize(dle.getLogType().toString()));
		return object;
	}

}
