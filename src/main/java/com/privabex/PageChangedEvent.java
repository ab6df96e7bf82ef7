package com.privabex;

/**
 * Posted on BusProvider after a chart page of the analysis stock has been loaded.
 */
public class PageChangedEvent {
	public final String symbol;

	public PageChangedEvent(String symbol) {
		this.symbol = symbol;
	}
}
