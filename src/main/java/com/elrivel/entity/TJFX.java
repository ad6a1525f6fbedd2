/*
 * Stores four strings with getters and setters and no logic; what each field means depends on the
 * screen that fills it.
 */
package com.elrivel.entity;

import java.io.Serializable;

/**
 * 统计页（名称、地址），也用作已上报问题（编号、内容、状态、日期）；经 Intent 传递，故可序列化
 */
public class TJFX implements Serializable {
	/**
	 * Explicit id, so serialization does not rely on a computed default.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String url;
	private String date;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
