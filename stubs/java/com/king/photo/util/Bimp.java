/*
 * Stand-in for the photo-picker module's util classes, which no registry serves: the pictures
 * selected so far, shared by the report screen and the check dialog.
 */
package com.king.photo.util;

import java.util.ArrayList;

public class Bimp {
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
