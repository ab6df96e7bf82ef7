/*
 * Mutable holder for one stock's symbol, company name and sector plus twenty numeric statistics,
 * each with a plain getter and setter that add no checks or conversion.
 */
package com.privabex.domain;

public class EodKeyStats {
	/**
	 * The three text fields stay null until set.
	 */
	private String symbol;
	private String companyName;
	private String sector;

	/**
	 * Every statistic is a primitive double, so one never set reads back as 0.0 and cannot be told
	 * apart from a real zero.
	 */
	private double beta;
	/**
	 * From here on field names start with a capital letter while the accessors keep the usual getX
	 * and setX form, so renaming a field leaves its accessor names unchanged.
	 */
	private double DividendYield;
	private double ProfitMargin;
	private double EnterpriseValueEbitda;
	private double EnterpriseValueRevenue;
	private double EarningsShare;
	private double EPSEstimateCurrentYear;
	private double EPSEstimateNextYear;
	private double ForwardPE;
	private double OperatingMarginTTM;
	private double PERatio;
	private double PEGRatio;
	private double PriceBookMRQ;
	private double QuarterlyEarningsGrowthYOY;
	private double QuarterlyRevenueGrowthYOY;
	private double ReturnOnAssetsTTM;
	private double ReturnOnEquityTTM;
	private double RevenuePerShareTTM;
	private double ShortPercent;
	private double ShortRatio;

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getSector() {
		return sector;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public double getBeta() {
		return beta;
	}

	public void setBeta(double beta) {
		this.beta = beta;
	}

	public double getDividendYield() {
		return DividendYield;
	}

	/**
	 * The parameter starts lower-case, so the bare name on the left is the field; a parameter
	 * spelled exactly like the field would shadow it and this line would assign the parameter to
	 * itself.
	 */
	public void setDividendYield(double dividendYield) {
		DividendYield = dividendYield;
	}

	public double getProfitMargin() {
		return ProfitMargin;
	}

	public void setProfitMargin(double profitMargin) {
		ProfitMargin = profitMargin;
	}

	public double getEnterpriseValueEbitda() {
		return EnterpriseValueEbitda;
	}

	public void setEnterpriseValueEbitda(double enterpriseValueEbitda) {
		EnterpriseValueEbitda = enterpriseValueEbitda;
	}

	public double getEnterpriseValueRevenue() {
		return EnterpriseValueRevenue;
	}

	public void setEnterpriseValueRevenue(double enterpriseValueRevenue) {
		EnterpriseValueRevenue = enterpriseValueRevenue;
	}

	public double getEarningsShare() {
		return EarningsShare;
	}

	public void setEarningsShare(double earningsShare) {
		EarningsShare = earningsShare;
	}

	public double getEPSEstimateCurrentYear() {
		return EPSEstimateCurrentYear;
	}

	/**
	 * The parameter lower-cases only the first letter of the field name, which is enough to avoid
	 * that shadowing.
	 */
	public void setEPSEstimateCurrentYear(double ePSEstimateCurrentYear) {
		EPSEstimateCurrentYear = ePSEstimateCurrentYear;
	}

	public double getEPSEstimateNextYear() {
		return EPSEstimateNextYear;
	}

	public void setEPSEstimateNextYear(double ePSEstimateNextYear) {
		EPSEstimateNextYear = ePSEstimateNextYear;
	}

	public double getForwardPE() {
		return ForwardPE;
	}

	public void setForwardPE(double forwardPE) {
		ForwardPE = forwardPE;
	}

	public double getOperatingMarginTTM() {
		return OperatingMarginTTM;
	}

	public void setOperatingMarginTTM(double operatingMarginTTM) {
		OperatingMarginTTM = operatingMarginTTM;
	}

	public double getPERatio() {
		return PERatio;
	}

	/**
	 * Same pattern: pERatio is the parameter and PERatio the field.
	 */
	public void setPERatio(double pERatio) {
		PERatio = pERatio;
	}

	public double getPEGRatio() {
		return PEGRatio;
	}

	public void setPEGRatio(double pEGRatio) {
		PEGRatio = pEGRatio;
	}

	public double getPriceBookMRQ() {
		return PriceBookMRQ;
	}

	public void setPriceBookMRQ(double priceBookMRQ) {
		PriceBookMRQ = priceBookMRQ;
	}

	public double getQuarterlyEarningsGrowthYOY() {
		return QuarterlyEarningsGrowthYOY;
	}

	/**
	 * Stores the value as given; nothing here checks sign or range.
	 */
	public void setQuarterlyEarningsGrowthYOY(double quarterlyEarningsGrowthYOY) {
		QuarterlyEarningsGrowthYOY = quarterlyEarningsGrowthYOY;
	}

	public double getQuarterlyRevenueGrowthYOY() {
		return QuarterlyRevenueGrowthYOY;
	}

	public void setQuarterlyRevenueGrowthYOY(double quarterlyRevenueGrowthYOY) {
		QuarterlyRevenueGrowthYOY = quarterlyRevenueGrowthYOY;
	}

	public double getReturnOnAssetsTTM() {
		return ReturnOnAssetsTTM;
	}

	public void setReturnOnAssetsTTM(double returnOnAssetsTTM) {
		ReturnOnAssetsTTM = returnOnAssetsTTM;
	}

	public double getReturnOnEquityTTM() {
		return ReturnOnEquityTTM;
	}

	public void setReturnOnEquityTTM(double returnOnEquityTTM) {
		ReturnOnEquityTTM = returnOnEquityTTM;
	}

	public double getRevenuePerShareTTM() {
		return RevenuePerShareTTM;
	}

	public void setRevenuePerShareTTM(double revenuePerShareTTM) {
		RevenuePerShareTTM = revenuePerShareTTM;
	}

	public double getShortPercent() {
		return ShortPercent;
	}

	public void setShortPercent(double shortPercent) {
		ShortPercent = shortPercent;
	}

	public double getShortRatio() {
		return ShortRatio;
	}

	/**
	 * Like every setter here, keeps NaN and infinities rather than rejecting them.
	 */
	public void setShortRatio(double shortRatio) {
		ShortRatio = shortRatio;
	}
}
