/*
 * Supplies chart data to JavaScript in a WebView: loadData reads the track CSV named at
 * construction from the app's external files directory and returns its rows as a JSON array of
 * DataPoint objects. Each data row yields its timestamp and speed. Unparsable rows are skipped,
 * and a missing file or a null name yields an empty array.
 */
package org.callera.trackme.diagram;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiagramWebInterface {

	private final File dataDir;

	private final String fileName;

	public DiagramWebInterface(Context ctx, String fileName) {
		this.fileName = fileName;
		dataDir = ctx.getExternalFilesDir(null);
	}

	/**
	 * Called from the page's JavaScript; each call reads the file again, so rows appended since
	 * the last call are included.
	 */
	@JavascriptInterface
	public String loadData() {
		return createDataSet();
	}

	private String createDataSet() {
		Log.d("TM", "Create data set for track " + fileName);
		List<DataPoint> dataPoints = new ArrayList<>();
		File csvFile = null;
		if (fileName != null) {
			csvFile = new File(dataDir, fileName);
		}
		if (csvFile != null && csvFile.exists()) {
			try (FileReader fr = new FileReader(csvFile); BufferedReader br = new BufferedReader(fr)) {
				boolean firstRow = true;
				String line = null;
				DataPoint dp = null;
				long timestamp = 0;
				int speed = 0;
				while ((line = br.readLine()) != null) {
					//  skip csv header
					if (firstRow) {
						firstRow = false;
						continue;
					}
					String[] splittedLine = line.split(",");
					// Rows that do not split into exactly the ten fields LocationHandler writes are
					// logged and skipped. Column 3 is the timestamp and column 4 is the speed.
					if (splittedLine.length != 10) {
						Log.e("TM", String.format("[%s] Cannot parse file with an invalid column size", fileName));
						continue;
					}
					// A bad number in one row drops only that row, and parsing continues with the
					// next line.
					try {
						timestamp = Long.parseLong(splittedLine[3]);
						speed = Integer.parseInt(splittedLine[4]);
						dp = new DataPoint(timestamp, speed);
						dataPoints.add(dp);
					} catch (Exception e) {
						Log.e("TM", String.format("[%s] Cannot parse timestamp or speed value from file", fileName), e);
					}
				}
			} catch (IOException e) {
				Log.e("TM", String.format("[%s] Cannot read file", fileName), e);
			}
		} 
		DataPoint[] dataSet = dataPoints.toArray(new DataPoint[] {});
		Log.d("TM", "Returning " + dataSet.length + " data entries");
		Gson gson = new Gson();
		// Gson writes the public fields, so each element has the form
		// {"timestamp":...,"value":...}; an empty list gives [].
		return gson.toJson(dataSet, DataPoint[].class);
	}
}
