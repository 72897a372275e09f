/*
 * Holds one entry of the play history: the video's id, name, description and source plus its last
 * play time, all as plain strings with no checks.
 */
package com.obvalix.videoshare.model;

/**
 * A played video as kept in the play history.
 */
public class HistoryItem {
	private String resourceId;
	private String resourceName;
	private String description;
	/**
	 * Kept as text and never parsed or compared here, so the order of entries depends entirely on
	 * the code that builds the list.
	 */
	private String lastPlayTime;
	private String source;

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLastPlayTime() {
		return lastPlayTime;
	}

	public void setLastPlayTime(String lastPlayTime) {
		this.lastPlayTime = lastPlayTime;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
