/*
 * Mutable state for one practice question, kept in fourteen private fields with plain getters and
 * setters that add no checks. Numbers default to zero, strings to null and both flags to false.
 */
package com.privabex.domain;

public class Practice {
	private int testNum;
	private int questionNum;
	/**
	 * Answers and the closing price are floats while currentcash is a double, so copying cash into
	 * one of them narrows precision.
	 */
	private float correctAnswer;
	private float userAnswer;
	/**
	 * Starts false, the same as Java's default; the initializer only makes that explicit.
	 */
	private boolean showCorrectAnswer=false;
	private int stocktickerid;
	/**
	 * Dates are held as plain strings; no format is checked here.
	 */
	private String startTradeDate;
	private int maxdatapoints;
	private float lastcloseprice;
	private String queDate;
	private int shares;
	private double currentcash;
	private String action;
	/**
	 * Accessors for this flag are named isSaved and setSaved rather than after the field with a
	 * get prefix.
	 */
	private boolean isSaved=false;
	
	public int getTestNum() {
		return testNum;
	}
	public void setTestNum(int testNum) {
		this.testNum = testNum;
	}
	public int getQuestionNum() {
		return questionNum;
	}
	public void setQuestionNum(int questionNum) {
		this.questionNum = questionNum;
	}
	public float getCorrectAnswer() {
		return correctAnswer;
	}
	public void setCorrectAnswer(float correctAnswer) {
		this.correctAnswer = correctAnswer;
	}
	public float getUserAnswer() {
		return userAnswer;
	}
	public void setUserAnswer(float userAnswer) {
		this.userAnswer = userAnswer;
	}
	public boolean isShowCorrectAnswer() {
		return showCorrectAnswer;
	}
	public void setShowCorrectAnswer(boolean showCorrectAnswer) {
		this.showCorrectAnswer = showCorrectAnswer;
	}
	public int getStocktickerid() {
		return stocktickerid;
	}
	public void setStocktickerid(int stocktickerid) {
		this.stocktickerid = stocktickerid;
	}
	public String getStartTradeDate() {
		return startTradeDate;
	}
	public void setStartTradeDate(String startTradeDate) {
		this.startTradeDate = startTradeDate;
	}
	public int getMaxdatapoints() {
		return maxdatapoints;
	}
	public void setMaxdatapoints(int maxdatapoints) {
		this.maxdatapoints = maxdatapoints;
	}
	public float getLastcloseprice() {
		return lastcloseprice;
	}
	public void setLastcloseprice(float lastcloseprice) {
		this.lastcloseprice = lastcloseprice;
	}
	public String getQueDate() {
		return queDate;
	}
	public void setQueDate(String queDate) {
		this.queDate = queDate;
	}
	public int getShares() {
		return shares;
	}
	public void setShares(int shares) {
		this.shares = shares;
	}
	public double getCurrentcash() {
		return currentcash;
	}
	public void setCurrentcash(double currentcash) {
		this.currentcash = currentcash;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public boolean isSaved() {
		return isSaved;
	}
	/**
	 * The parameter has the field's name, so this. is required; without it the assignment would
	 * set the parameter and the field would stay false.
	 */
	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}
}
