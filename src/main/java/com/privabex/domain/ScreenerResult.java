package com.privabex.domain;

/**
 * One screener hit, all display text: lastprice already carries its "$" and keystat joins the
 * matched statistics.
 */
public class ScreenerResult {
	private String symbol;
	private String keystat;
	private String lastprice;
	private String sector;

	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public String getKeystat() {
		return keystat;
	}
	public void setKeystat(String keystat) {
		this.keystat = keystat;
	}
	public String getLastprice() {
		return lastprice;
	}
	public void setLastprice(String lastprice) {
		this.lastprice = lastprice;
	}
	public String getSector() {
		return sector;
	}
	public void setSector(String sector) {
		this.sector = sector;
	}
}
