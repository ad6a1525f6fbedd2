/*
 * Plain data holder for one menu entry: an image URL, a title and a description, all strings and
 * null until set.
 */
package com.elrivel.entity;

/**
 * 首页菜单项：图片地址、名称、说明
 */
public class Menu {
	private String url;
	private String question;
	private String message;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
