/*
 * Holds a site's id, name and description as plain strings.
 */
package com.obvalix.videoshare.model;

/**
 * A site (channel) that a user may search.
 */
public class Site {
	/**
	 * User.getSiteIndex calls equals on this id to find the site's position, so the id must be set
	 * before the site joins a user's list.
	 */
	private String siteId;
	private String siteName;
	private String description;

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
