/*
 * Holds a Chinese and an English name and picks one by the device's default locale.
 */
package com.garrilin.step.ttoperator.util;

import java.util.Locale;

public class Lang {
	private String nameZh;
	private String nameEn;
	private final String ZH = "zh";
	
	public Lang(String zh, String en) {
		this.nameEn = en;
		this.nameZh = zh;
	}
	
	/**
	 * Chinese only when the default language code is exactly "zh"; any other language gets
	 * English.
	 */
	public String get(){
		String language = Locale.getDefault().getLanguage();
		return language.equals(ZH) ? nameZh :nameEn;
	}

	public String getZh() {
		return nameZh;
	}

	public void setZh(String zh) {
		this.nameZh = zh;
	}

	public String getEn() {
		return nameEn;
	}

	public void setEn(String en) {
		this.nameEn = en;
	}
	
	/**
	 * Uses one name for both languages.
	 */
	public void setName(String name){
		this.nameEn = name;
		this.nameZh = name;
	}
}
