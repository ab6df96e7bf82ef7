package com.privabex.domain;

/**
 * One row of the indices table. The symbol keeps its caret, e.g. ^DJI.
 */
public class Indices {
	private int rowid;
	private String symbol;
	private String name;
	private String exchange;

	public void setRowid(int rowid) {
		this.rowid = rowid;
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
}
