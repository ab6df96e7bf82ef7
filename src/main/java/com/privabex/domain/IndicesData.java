/*
 * Holds one day's open, high, low and close values and the volume for one index, keyed by
 * indicesId, as plain get/set pairs with no checks. Values never set read as 0, and tradeDate
 * reads as null.
 */
package com.privabex.domain;

import java.util.Date;

/**
 * One day of values for the index with id indicesId (a row of indices_data).
 */
public class IndicesData {
	private int indicesId;
	private Date tradeDate;
	private float openValue;
	private float highValue;
	private float lowValue;
	private float closeValue;
	/**
	 * Volume is a long rather than a float like the values, so large whole counts stay exact.
	 */
	private long volume;

	public int getIndicesId() {
		return indicesId;
	}
	public void setIndicesId(int indicesId) {
		this.indicesId = indicesId;
	}
	public Date getTradeDate() {
		return tradeDate;
	}
	public void setTradeDate(Date tradeDate) {
		this.tradeDate = tradeDate;
	}
	public float getOpenValue() {
		return openValue;
	}
	public void setOpenValue(float openValue) {
		this.openValue = openValue;
	}
	public float getHighValue() {
		return highValue;
	}
	public void setHighValue(float highValue) {
		this.highValue = highValue;
	}
	public float getLowValue() {
		return lowValue;
	}
	public void setLowValue(float lowValue) {
		this.lowValue = lowValue;
	}
	public float getCloseValue() {
		return closeValue;
	}
	public void setCloseValue(float closeValue) {
		this.closeValue = closeValue;
	}
	public long getVolume() {
		return volume;
	}
	public void setVolume(long volume) {
		this.volume = volume;
	}
}
