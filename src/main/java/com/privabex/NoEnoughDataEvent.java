package com.privabex;

/**
 * Posted on BusProvider when a ticker has too few market rows for a chart or a quiz.
 * stockticker is the symbol, or null when the ticker id was unknown.
 */
public class NoEnoughDataEvent {
	public final String stockticker;

	public NoEnoughDataEvent(String stockticker) {
		this.stockticker = stockticker;
	}
}
