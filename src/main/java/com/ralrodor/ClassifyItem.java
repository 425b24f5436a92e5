/*
 * Holds one entry of a classification list, either a word book or a folder of further entries,
 * with its display flags, and converts its fields to and from stored text. Dates are kept as epoch
 * milliseconds, but a word book's displayed date is always read from its file's modification time.
 */
package com.ralrodor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class ClassifyItem {

	String name;
	String label;
    String path;
    ItemType type;
    long date;
	int order;
	boolean checked;
	boolean visible;
	boolean autoOpen;
	boolean selected;

	ClassifyItem(String fn) {
		name = fn;
		label = null;
		path = null;
		date = 0;
		order = 0;
		checked = false;
		visible = true;
		autoOpen = false;
	}

	/**
	 * Builds a new item from the same name and copies the stored fields onto it, so later edits to
	 * the copy leave this item unchanged.
	 */
	ClassifyItem copy() {
		ClassifyItem nxt = new ClassifyItem(this.name);
		nxt.label = this.label;
		nxt.path = this.path;
		nxt.date = this.date;
		nxt.order = this.order;
		nxt.checked = this.checked;
		nxt.visible = this.visible;
		nxt.autoOpen = this.autoOpen;
		nxt.type = this.type;
		return nxt;
	}	

	/**
	 * A missing book file gives a lastModified of 0, and a null path makes the File constructor
	 * throw; both end in an empty string, as does a stored date of 0.
	 */
	String formatShortDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
		try {
			long dat = this.date;
			if (this.type == ItemType.eWordBook) {
				File file = new File(this.path);
				dat = file.lastModified();
			}
			if (dat > 0) {
				return sdf.format(dat);
			}
		} catch (Exception ex) {
		}
		return "";
	}

	String formatFullDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			long dat = this.date;
			if (this.type == ItemType.eWordBook) {
				File file = new File(this.path);
				dat = file.lastModified();
			}
			if (dat > 0) {
				return sdf.format(dat);
			}
		} catch (Exception ex) {
		}
		return "";
	}

	int getOrder() {
		return this.order;
	}

	/**
	 * Text not in yyyy-MM-dd form is ignored and the previous date stays in place.
	 */
	void setDate(String value) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			Date datt = sdf.parse(value);
			this.date = datt.getTime();
		} catch (Exception ex) {
		}
	}

	/**
	 * code must not be null, since equals is called on it; a value matching no type's extension
	 * gives eAuto.
	 */
	void setType(String code) {
		for (ItemType tp : ItemType.values()) {
			if (code.equals(tp.getExtension())) {
				this.type = tp;
				return;
			}
		}
		this.type = ItemType.eAuto;
	}

	void setOrder(int ord) {
		this.order = ord;
	}

	/**
	 * Non-numeric or null text resets the order to 0; for example "7" gives 7 and "x" gives 0.
	 */
	void setOrderText(String value) {
		try {
			this.order = Integer.valueOf(value);
		} catch (Exception ex) {
			this.order = 0;
		}
	}
}
