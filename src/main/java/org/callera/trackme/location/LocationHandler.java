/*
 * Records a GPS track for a service: startTracking opens a CSV file in the app's external files
 * directory, writes a header and registers for GPS fixes. Each fix in onLocationChanged becomes a
 * TrackData that is appended as a row and sent as a local BC_DATA broadcast, and stopTracking
 * unregisters, closes the file and sends BC_STOP. Provider events and errors travel the same
 * BC_DATA path as placeholder TrackData that carry only a message. With neverTrack set, start and
 * stop only toggle the tracking flag and broadcast messages. In adaptive mode the fix interval
 * widens as speed rises.
 */
package org.callera.trackme.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.DoubleAdder;

import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.model.Track;
import org.callera.trackme.model.TrackData;

public class LocationHandler implements LocationListener, TrackMeConstants {

	private final Service service;
	private final LocationManager locationManager;
	private final LocalBroadcastManager broadcastManager;
	/**
	 * When true, no file is written and no location updates are requested; start and stop only
	 * broadcast messages.
	 */
	private final boolean doNotTrack;
	private File dataDir;
	private FileOutputStream fos;
	/**
	 * Running total in metres of the per-fix distance steps; each row stores its sum().
	 */
	private final DoubleAdder distance = new DoubleAdder();
	private File file;
	private Track track;
	private boolean adaptiveTracking = false;
	/**
	 * Interval in milliseconds last passed to requestLocationUpdates, compared by
	 * adaptSpeedDependentTracking so it does not re-register at the same rate.
	 */
	private long locationTrackTimeoutMS = 1000;
	/**
	 * Previous fix and start point of the next distance step; null until the first fix, which
	 * therefore gets a step of 0.
	 */
	private TrackData lastEntry = null;
	/**
	 * Advanced for every fix and for every message broadcast; reset to 0 only when a full stop
	 * closes the file.
	 */
	private long counter = 0;

	/**
	 * Volatile so that a change made by start or stop on one thread is seen by the location
	 * callback on another.
	 */
	private volatile boolean tracking = false;

	public LocationHandler(
			@NonNull Service service,
			boolean neverTrack) {
		this.service = service;
		locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		broadcastManager = LocalBroadcastManager.getInstance(service);
		dataDir = service.getExternalFilesDir(null);
		doNotTrack = neverTrack;
	}

	/**
	 * Returns true when fine location permission has not been granted and false otherwise; it does
	 * not request the permission.
	 */
	public boolean initialize() {
		if (ContextCompat.checkSelfPermission(service,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	public void setAdaptiveTracking(boolean flag) {
		adaptiveTracking = flag;
	}

	public void startTracking(Track track) {
		if (doNotTrack) {
			tracking = true;
			broadcastMessage("Start logging with location tracking disabled");
			return;
		}
		// File and track are set before the permission check, so without permission they are
		// stored but nothing is opened and tracking stays false.
		file = new File(dataDir, track.getFileName());
		this.track = track;
		if (ContextCompat.checkSelfPermission(service,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			tracking = true;
			try {
				// FileOutputStream replaces an existing file of the same name. The header goes in
				// before updates are requested, so it is always the first line, and
				// DiagramWebInterface skips that line.
				fos = new FileOutputStream(file);
				String newLine = System.lineSeparator();
				fos.write(("trackId,tag,type,timestamp,speed,lat,lon,bear,dist" + newLine).getBytes());
				// A minimum distance of 0 bounds fixes only by the interval, which is 1000 ms
				// unless adaptive tracking has changed it.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationTrackTimeoutMS, 0, this);
			} catch (IOException e) {
				// Passing false unregisters and clears the flag but leaves the stream, counter and
				// file as they are, and BC_STOP is still sent.
				internalStopTracking(false);
				if (e instanceof FileNotFoundException) {
					Log.println(Log.ERROR, "LocationHandler", "Error creating output file with name " + file.getName());
				} else {
					Log.println(Log.ERROR, "LocationHandler", "Error writing header data in file with name " + file.getName());
				}
			}
		}
	}

	public void stopTracking() {
		internalStopTracking(true);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive after a stop are dropped here.
		if (location == null || !tracking) {
			Log.println(Log.DEBUG, "LocationHandler", "Location is null or tracking was de-activated");
			return;
		} 
		try {
			// getSpeed is in metres per second, and multiplying by 3600/1000 gives km/h, cut down
			// by the int cast: 16.7 m/s gives 60.12 and so 60.
			int speed = (int) ((location.getSpeed() * 3600) / 1000);
			TrackData d = new TrackData();
			d.setTrack(track);
			d.setSpeed(speed);
			d.setTimestamp(location.getTime());
			d.setLatitude(location.getLatitude());
			d.setLongitude(location.getLongitude());
			d.setAltitude(location.getAltitude());
			d.setBearing(location.getBearing());
			d.setCounter(counter++);
			// Stays "n/a" when the step is computed; otherwise the record carries the exception's
			// message instead.
			String dist2PrevString = "n/a";
			try {
				double distance2Prev = distance(d, lastEntry, "mt");
				d.setDistanceToPrev(distance2Prev);
				distance.add(distance2Prev);
			} catch (Exception e) {
				dist2PrevString = e.getMessage();
			}
			d.setErrorMessage(dist2PrevString);
			d.setDistanceFromStart(distance.sum());
			// Stored even when the distance step failed, so the next step is measured from this
			// fix.
			lastEntry = d;
			// When the file could not be opened fos is null; the fix still updates the totals but
			// is neither written nor broadcast.
			if (fos != null) {
				// Builds the ten comma-separated fields DiagramWebInterface expects, with the
				// timestamp at index 3 and the speed in km/h at index 4; altitude is not written.
				StringBuilder sb = new StringBuilder()
				.append(track.getId())
				.append(",")
				.append(track.getTag())
				.append(",")
				.append(track.getType())
				.append(",")
				.append(d.getTimestamp())
				.append(",")
				.append(d.getSpeed())
				.append(",")
				.append(d.getLatitude())
				.append(",")
				.append(d.getLongitude())
				.append(",")
				.append(d.getBearing())
				.append(",")
				.append(d.getDistanceToPrev())
				.append(",")
				.append(d.getDistanceFromStart())
				.append(System.lineSeparator());
				try {
					fos.write(sb.toString().getBytes());
					broadcast(d);
					// The counter was already advanced for this fix, and message broadcasts
					// advance it too, so a flush happens whenever the shared count reaches a
					// multiple of ten, not strictly on every tenth row.
					if ((counter % 10) == 0) {
						Log.i("LocationHandler", "Flushing data into file with name " + file.getName());
						fos.flush();
					}
				} catch (IOException e) {
					Log.println(Log.ERROR, "LocationHandler", "Error writing/flushing data into file with name " + file.getName());
				}
			}
			if (adaptiveTracking) {
				adaptSpeedDependentTracking(speed);
			}
		} catch (Exception e) {
			broadcastMessage(e.getMessage());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		broadcastMessage("GPS Provider status has changed");
	}

	@Override
	public void onProviderEnabled(String provider) {
		broadcastMessage("GPS Provider was enabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
		broadcastMessage("GPS Provider was disabled");
	}

	/**
	 * full decides whether the stream is flushed and closed, and counter and file are reset only
	 * after a successful close. BC_STOP is broadcast on every path.
	 */
	private void internalStopTracking(boolean full) {
		if (doNotTrack) {
			broadcastMessage("Stop logging with location tracking disabled");
			tracking = false;
		} else {
			locationManager.removeUpdates(this);
			tracking = false;
			if (fos != null && full) {
				try {
					fos.flush();
					fos.close();
					Log.println(Log.DEBUG, "LocationHandler", "Close file with name " + file.getName());
					counter = 0;
					file = null;
				} catch (IOException e) {
					Log.println(Log.ERROR, "LocationHandler", "Error closing output file with name " + file.getName());
				}
			}
		}
		Intent intent = new Intent(BC_STOP);
		intent.putExtra(BC_STOP, true);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Wraps a message in a TrackData with zeroed position and distances and the current wall-clock
	 * time, so BC_DATA receivers get status text through the same channel as fixes; it also takes
	 * a counter value.
	 */
	private void broadcastMessage(String message) {
		TrackData d = new TrackData();
		d.setTrack(track);
		d.setSpeed(0);
		d.setTimestamp(System.currentTimeMillis());
		d.setLatitude(0d);
		d.setLongitude(0d);
		d.setAltitude(0d);
		d.setBearing(0);
		d.setCounter(counter++);
		d.setDistanceToPrev(0d);
		d.setDistanceFromStart(0d);
		d.setErrorMessage(message);
		broadcast(d);
	}

	private void broadcast(TrackData d) {
		if (d == null) {
			return;
		}
		Intent intent = new Intent(BC_DATA);
		intent.putExtra(BC_DATA, d);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Maps km/h to an interval: below 60 gives 1 s, below 110 gives 3 s, below 165 gives 10 s and
	 * anything higher 20 s. For example 60 km/h falls in the second band and gives 3000 ms.
	 */
	private void adaptSpeedDependentTracking(int speed) {
		long newTimeOut;
		if (speed < 60) {
			newTimeOut = 1000;
		} else if (speed < 110) {
			newTimeOut = 3000;
		} else if (speed < 165) {
			newTimeOut = 10000;
		} else {
			newTimeOut = 20000;
		}
		// Re-registers only when the band changes. The stored interval changes only if permission
		// still holds, so a later fix tries again.
		if (locationTrackTimeoutMS != newTimeOut) {
			locationManager.removeUpdates(this);
			if (ContextCompat.checkSelfPermission(service,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, newTimeOut, 0, this);
				locationTrackTimeoutMS = newTimeOut;
			}
		}
	}

	/**
	 * Haversine great-circle distance on a sphere of radius 6,371,000 m; null inputs or identical
	 * coordinates give 0. For two points one degree of latitude apart, a = sin²(0.008727) ≈
	 * 7.6e-5, c ≈ 0.017453 rad and the result is about 111,195 m.
	 */
	public static double distanceMeter(TrackData l1, TrackData l2) {
		if (l1 == null || l2 == null) {
			return 0;
		}
		double lat1 = l1.getLatitude(); 
		double lon1 = l1.getLongitude();
		double lat2 = l2.getLatitude();
		double lon2 = l2.getLongitude();
		if (lat1==lat2 && lon1 == lon2) return 0;
		int R = 6371000; // metres
		double lat1Rad = Math.toRadians(lat1);
		double lat2Rad = Math.toRadians(lat2);
		double dLat = Math.toRadians(lat2-lat1);
		double dLon = Math.toRadians(lon2-lon1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(lat1Rad) * Math.cos(lat2Rad) *
				Math.sin(dLon/2) * Math.sin(dLon/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double d = R * c;
		return d;
	}
	
	/**
	 * Same haversine formula in kilometres with a radius of 6373 km, so one degree of latitude
	 * gives about 111.23 km.
	 */
	private static double getDistanceInKm(TrackData l1, TrackData l2) {
		if (l1 == null || l2 == null) {
			return 0;
		}
		double lat1 = l1.getLatitude(); 
		double lon1 = l1.getLongitude();
		double lat2 = l2.getLatitude();
		double lon2 = l2.getLongitude();
		if (lat1==lat2 && lon1 == lon2) return 0;
		int R = 6373; // km

		double lat1Rad = Math.toRadians(lat1);
		double lat2Rad = Math.toRadians(lat2);
		
		double dLat = Math.toRadians(lat2-lat1);
		double dLon = Math.toRadians(lon2-lon1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(lat1Rad) * Math.cos(lat2Rad) *
				Math.sin(dLon/2) * Math.sin(dLon/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double d = R * c;
		return d;
	}

	/**
	 * Distance between two track points.
	 * @param unit values can be "K" (km), "N" (nautical miles), "mt" or null (meters); any other value gives miles
	 */
	private static double distance(TrackData l1, TrackData l2, String unit) {
		if (l1 == null || l2 == null) {
			return 0;
		}
		double lat1 = l1.getLatitude(); 
		double lon1 = l1.getLongitude();
		double lat2 = l2.getLatitude();
		double lon2 = l2.getLongitude();
		if (lat1==lat2 && lon1 == lon2) return 0;
		// Spherical law of cosines: acos of the dot product gives the central angle, which is
		// turned into degrees, multiplied by 60 nautical miles per degree and then by 1.1515 for
		// statute miles. One degree of latitude gives 69.09 miles, 111.19 km or about 111,189 m.
		double theta = lon1 - lon2;
		double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
		dist = Math.acos(dist);
		dist = Math.toDegrees(dist);
		dist = dist * 60 * 1.1515;
		if (unit == null) {
			unit = "mt";
		}
		switch (unit) {
		case "K":
			dist = dist * 1.609344;
			break;
		case "N":
			dist = dist * 0.8684;
			break;
		case "mt":
			// Converts miles to kilometres and then to metres, then falls through to the empty
			// default.
			dist = (dist * 1.609344) * 1000;
		default:
			break;
		}
		return dist;
	}

	/**
	 * Same conversion as Math.toRadians; 180 gives π.
	 */
	public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	public static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

}
