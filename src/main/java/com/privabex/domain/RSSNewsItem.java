/*
 * Holds one news article's title, link and publication date through lowercase-prefixed accessors.
 * pubDate is kept as a String and is never parsed here.
 */
package com.privabex.domain;

/**
 * One news article. Nothing sets the symbol, so getsymbol returns null.
 */
public class RSSNewsItem {
	private String title;
	private String link;
	private String pubDate;
	private String symbol;

	public String gettitle() {
		return title;
	}
	public void settitle(String title) {
		this.title = title;
	}
	public String getlink() {
		return link;
	}
	public void setlink(String link) {
		this.link = link;
	}
	public String getpubDate() {
		return pubDate;
	}
	public void setpubDate(String pubDate) {
		this.pubDate = pubDate;
	}
	public String getsymbol() {
		return symbol;
	}
}
