package com.privabex.domain;

/**
 * One stock's rating against the whole market (vsall) and its sector (vssector), in percent.
 * Numbers never set read as 0, which the list shows as blank.
 */
public class DataMelonRating {
	private String symbol;
	private String name;
	private String sector;
	private float vsall;
	private float vssector;
	private float price;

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
	public String getSector() {
		return sector;
	}
	public void setSector(String sector) {
		this.sector = sector;
	}
	public float getVsall() {
		return vsall;
	}
	public void setVsall(float vsall) {
		this.vsall = vsall;
	}
	public float getVssector() {
		return vssector;
	}
	public void setVssector(float vssector) {
		this.vssector = vssector;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
}
