/*
 * Carries one search result as five plain strings with getters and setters; nothing here validates
 * or converts any of them.
 */
package com.obvalix.videoshare.model;

/**
 * A video found by a search; thumbnailUrl is "N" when it has no thumbnail.
 */
public class Resource {
	private String resourceId;
	private String resourceName;
	private String description;
	private String source;
	/**
	 * Not checked here: code that loads an image has to test for the no-thumbnail marker itself,
	 * because that marker is not null.
	 */
	private String thumbnailUrl;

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

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
}
