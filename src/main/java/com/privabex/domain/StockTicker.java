/*
 * Holds one ticker row: text identity fields plus the last close, price change and percent change
 * as floats, each behind a plain setter. exchange and industry can be set but have no getter, so
 * only code inside the class reads them.
 */
package com.privabex.domain;

/**
 * One row of stock_ticker: the symbol with its names and the last quote copied onto it.
 * tradeDate holds epoch seconds as text. Prices never set read as 0.
 */
public class StockTicker {
	private String symbol;
	private String name;
	private String exchange;
	private String exchangecode;
	private String industry;
	/**
	 * Because tradeDate is text, callers must parse it before using it as a time, e.g.
	 * Long.parseLong("1700000000") * 1000 for milliseconds. Non-numeric text would throw
	 * NumberFormatException.
	 */
	private String tradeDate;
	private float closePrice;
	private float priceChange;
	private float percentChange;

	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
	public String getExchangecode() {
		return exchangecode;
	}
	public void setExchangecode(String exchangecode) {
		this.exchangecode = exchangecode;
	}
	public void setIndustry(String industry) {
		this.industry = industry;
	}
	public String getTradeDate() {
		return tradeDate;
	}
	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}
	public float getClosePrice() {
		return closePrice;
	}
	public void setClosePrice(float closePrice) {
		this.closePrice = closePrice;
	}
	public float getPriceChange() {
		return priceChange;
	}
	public void setPriceChange(float priceChange) {
		this.priceChange = priceChange;
	}
	public float getPercentChange() {
		return percentChange;
	}
	public void setPercentChange(float percentChange) {
		this.percentChange = percentChange;
	}
}
