/*
 * Carries one quote snapshot as plain fields: text identifiers, double prices and figures, and a
 * single long timestamp. Each field has a getter and a setter with no checks or conversions,
 * except the timestamp setter. Callers fill only the fields their source provides and read the
 * rest as 0 or null.
 */
package com.privabex.domain;

/**
 * Latest quote and key figures for one symbol on one exchange (a row of StockQuotes). Numbers
 * never set read as 0. The fundamentals download reuses three of them: askprice holds the
 * dividend per share, asksize the dividend yield and bidprice the beta.
 */
public class StockQuotes {
	private String symbol;
	private String name;
	private String exchangecode;
	private String stockExchange;
	private String sector;
	private String latesttime;
	private double close;
	private double high;
	private double low;
	private double open;
	private double askprice;
	private double asksize;
	private double bidprice;
	private double bidsize;
	private double week52Low;
	private double week52High;
	private double peRatio;
	/**
	 * latestvolume is a double even though it is a count, so a parsed number with a fraction or
	 * exponent fits. Whole counts stay exact up to 2^53.
	 */
	private double latestvolume;
	// Epoch seconds of the quote.
	private long latestupdate;
	private double latestprice;
	private double changepercent;
	private double change;
	private double avgTotalVolume;
	/**
	 * marketCap as a double holds figures in the trillions without overflow; only sub-unit
	 * precision is lost.
	 */
	private double marketCap;
	private double ytdChange;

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
	public String getExchangecode() {
		return exchangecode;
	}
	public void setExchangecode(String exchangecode) {
		this.exchangecode = exchangecode;
	}
	public String getStockExchange() {
		return stockExchange;
	}
	public void setStockExchange(String stockExchange) {
		this.stockExchange = stockExchange;
	}
	public String getSector() {
		return sector;
	}
	public void setSector(String sector) {
		this.sector = sector;
	}
	public String getLatesttime() {
		return latesttime;
	}
	public void setLatesttime(String latesttime) {
		this.latesttime = latesttime;
	}
	public double getClose() {
		return close;
	}
	public void setClose(double close) {
		this.close = close;
	}
	public double getHigh() {
		return high;
	}
	public void setHigh(double high) {
		this.high = high;
	}
	public double getLow() {
		return low;
	}
	public void setLow(double low) {
		this.low = low;
	}
	public double getOpen() {
		return open;
	}
	public void setOpen(double open) {
		this.open = open;
	}
	public double getAskprice() {
		return askprice;
	}
	public void setAskprice(double askprice) {
		this.askprice = askprice;
	}
	public double getAsksize() {
		return asksize;
	}
	public void setAsksize(double asksize) {
		this.asksize = asksize;
	}
	public double getBidprice() {
		return bidprice;
	}
	public void setBidprice(double bidprice) {
		this.bidprice = bidprice;
	}
	public double getBidsize() {
		return bidsize;
	}
	public void setBidsize(double bidsize) {
		this.bidsize = bidsize;
	}
	public double getWeek52Low() {
		return week52Low;
	}
	public void setWeek52Low(double week52Low) {
		this.week52Low = week52Low;
	}
	public double getWeek52High() {
		return week52High;
	}
	public void setWeek52High(double week52High) {
		this.week52High = week52High;
	}
	/**
	 * The accessor pair is spelled getPERatio and setPERatio, with capital PE, while the field is
	 * peRatio; callers must use this spelling.
	 */
	public double getPERatio() {
		return peRatio;
	}
	public void setPERatio(double peRatio) {
		this.peRatio = peRatio;
	}
	public double getLatestvolume() {
		return latestvolume;
	}
	public void setLatestvolume(double latestvolume) {
		this.latestvolume = latestvolume;
	}
	/**
	 * Returns the truncated seconds. Multiply by 1000 for a java.util.Date, e.g. 1700000000
	 * seconds gives 1700000000000 ms.
	 */
	public long getLatestupdate() {
		return latestupdate;
	}
	/**
	 * The feeds give the timestamp as a number; the fraction, if any, is dropped.
	 */
	public void setLatestupdate(double latestupdate) {
		// A cast from double to long truncates toward zero: 1700000000.9 becomes 1700000000. NaN
		// becomes 0, and values outside the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
		this.latestupdate = (long) latestupdate;
	}
	public double getLatestprice() {
		return latestprice;
	}
	public void setLatestprice(double latestprice) {
		this.latestprice = latestprice;
	}
	public double getChangepercent() {
		return changepercent;
	}
	public void setChangepercent(double changepercent) {
		this.changepercent = changepercent;
	}
	public double getChange() {
		return change;
	}
	public void setChange(double change) {
		this.change = change;
	}
	public double getAvgTotalVolume() {
		return avgTotalVolume;
	}
	public void setAvgTotalVolume(double avgTotalVolume) {
		this.avgTotalVolume = avgTotalVolume;
	}
	public double getMarketCap() {
		return marketCap;
	}
	public void setMarketCap(double marketCap) {
		this.marketCap = marketCap;
	}
	public double getYtdChange() {
		return ytdChange;
	}
	public void setYtdChange(double ytdChange) {
		this.ytdChange = ytdChange;
	}
}
