package com.privabex.domain;

/**
 * One user comment on a stock. commentdate is the server's date text, compared as a string when
 * sorting. rating and ratingperiod index PrivaBexApplication.rating_array and period_array.
 */
public class UserRecommend {
	private String commentdate;
	private String stocksymbol;
	private String comments;
	private String userid;
	private int numliked;
	private int rating;
	private int ratingperiod;

	public String getCommentdate() {
		return commentdate;
	}
	public void setCommentdate(String commentdate) {
		this.commentdate = commentdate;
	}
	public String getStocksymbol() {
		return stocksymbol;
	}
	public void setStocksymbol(String stocksymbol) {
		this.stocksymbol = stocksymbol;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public int getNumliked() {
		return numliked;
	}
	public void setNumliked(int numliked) {
		this.numliked = numliked;
	}
	public int getRating() {
		return rating;
	}
	public void setRating(int rating) {
		this.rating = rating;
	}
	public int getRatingperiod() {
		return ratingperiod;
	}
	public void setRatingperiod(int ratingperiod) {
		this.ratingperiod = ratingperiod;
	}
}
