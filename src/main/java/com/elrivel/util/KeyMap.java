/*
 * String constants used as preference keys for the saved user name, password and head URL.
 */
package com.elrivel.util;

/**
 * StoreUtil 中保存的登录信息的键
 */
public class KeyMap {
	public static final String USER_NAME = "user_name";
	public static final String PASS_WORD = "pass_word";
	public static final String HEAD_URL = "head_url";
}
