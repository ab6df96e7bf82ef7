package com.privabex.domain;

/**
 * One quiz result (a row of scores). isUploaded is 1 once the server has it, otherwise 0.
 */
public class Score {
	private String quizDate;
	private float quizScore;
	private int numQues;
	private int isUploaded;

	public String getQuizDate() {
		return quizDate;
	}
	public void setQuizDate(String quizDate) {
		this.quizDate = quizDate;
	}
	public float getQuizScore() {
		return quizScore;
	}
	public void setQuizScore(float quizScore) {
		this.quizScore = quizScore;
	}
	public int getNumQues() {
		return numQues;
	}
	public void setNumQues(int numQues) {
		this.numQues = numQues;
	}
	public int getIsUploaded() {
		return isUploaded;
	}
	public void setIsUploaded(int isUploaded) {
		this.isUploaded = isUploaded;
	}
}
