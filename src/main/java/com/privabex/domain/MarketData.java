/*
 * Holds one day's open, high, low and close prices and the volume for one stock ticker, keyed by
 * stocktickerid, as plain get/set pairs with no checks. Prices never set read as 0, and tradeDate
 * reads as null.
 */
package com.privabex.domain;

import java.util.Date;

/**
 * One day of prices for the ticker with id stocktickerid (a row of market_data).
 */
public class MarketData {
	private int stocktickerid;
	private Date tradeDate;
	private float openPrice;
	private float highPrice;
	private float lowPrice;
	private float closePrice;
	/**
	 * Volume is a long while the prices are floats, so trade counts keep full precision however
	 * large they get.
	 */
	private long volume;

	public int getStocktickerid() {
		return stocktickerid;
	}
	public void setStocktickerid(int stocktickerid) {
		this.stocktickerid = stocktickerid;
	}
	public Date getTradeDate() {
		return tradeDate;
	}
	public void setTradeDate(Date tradeDate) {
		this.tradeDate = tradeDate;
	}
	public float getOpenPrice() {
		return openPrice;
	}
	public void setOpenPrice(float openPrice) {
		this.openPrice = openPrice;
	}
	public float getHighPrice() {
		return highPrice;
	}
	public void setHighPrice(float highPrice) {
		this.highPrice = highPrice;
	}
	public float getLowPrice() {
		return lowPrice;
	}
	public void setLowPrice(float lowPrice) {
		this.lowPrice = lowPrice;
	}
	public float getClosePrice() {
		return closePrice;
	}
	public void setClosePrice(float closePrice) {
		this.closePrice = closePrice;
	}
	public long getVolume() {
		return volume;
	}
	public void setVolume(long volume) {
		this.volume = volume;
	}
}
