/*
 * Holds one case to be checked as plain strings with getters and setters; its id is what
 * WindowsDialog sends with a check result.
 */
package com.elrivel.entity;

import java.io.Serializable;

/**
 * 待核查案件；经 Intent 传递，故可序列化
 */
public class AJ implements Serializable {
	/**
	 * Declared explicitly, so the serialization id does not depend on a compiler-computed default.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String tid;
	private String come;
	private String name;
	private String time;
	private String type;
	private String htime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * tid can be set, but this class offers no getter for it.
	 */
	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getCome() {
		return come;
	}

	public void setCome(String come) {
		this.come = come;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHtime() {
		return htime;
	}

	public void setHtime(String htime) {
		this.htime = htime;
	}
}
