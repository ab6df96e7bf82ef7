/*
 * Mutable holder tying a key field name and a sector to two double statistics and an int stock
 * count, each with a plain getter and setter; unset values read back as null or zero.
 */
package com.privabex.domain;

public class KeyStats {
	private String keyfield;
	private String sector;
	private double stdmean;
	private double stddeviation;
	private int stockcount;
	
	public String getKeyfield() {
		return keyfield;
	}
	public void setKeyfield(String keyfield) {
		this.keyfield = keyfield;
	}
	public String getSector() {
		return sector;
	}
	public void setSector(String sector) {
		this.sector = sector;
	}
	public double getStdmean() {
		return stdmean;
	}
	public void setStdmean(double stdmean) {
		this.stdmean = stdmean;
	}
	public double getStddeviation() {
		return stddeviation;
	}
	public void setStddeviation(double stddeviation) {
		this.stddeviation = stddeviation;
	}
	public int getStockcount() {
		return stockcount;
	}
	public void setStockcount(int stockcount) {
		this.stockcount = stockcount;
	}
}
