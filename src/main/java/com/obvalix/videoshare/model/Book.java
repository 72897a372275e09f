package com.obvalix.videoshare.model;

/**
 * A book of a site; its videos are searched by book and page number.
 */
public class Book {
	/**
	 * All fields are plain strings as the server sends them; none is checked or defaulted, so each
	 * may be null.
	 */
	private String bookId;
	private String bookName;
	private String description;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
