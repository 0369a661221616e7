package org.callera.trackme.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.callera.trackme.TrackMeConstants;

/**
 * One recorded trip: its CSV file, tag and type, and the upload date and token once uploaded.
 */
public class Track implements Serializable {

	private String id;
	private String name;
	private String fileName;
	private String tag;
	private String type;
	private Date timestamp;
	private Date upload;
	private String token;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Date getUpload() {
		return upload;
	}

	public void setUpload(Date upload) {
		this.upload = upload;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public List<String> getTags() {
		return TrackMeConstants.getTags(this);
	}
}
