package com.privabex.domain;

/**
 * Sign-up and login request body. Jackson writes it through the getters, so they stay even
 * though no code calls them; the login request leaves email null.
 */
public class RegisterCommand {
	private String username;
	private String password;
	private String email;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
}
