/*
 * Builds theme image resource names for a framed window from a prefix plus a suffix for each edge,
 * corner and header corner. It also holds the dark and light window background colours. Each
 * getter returns the prefix plus its suffix, so the default prefix gives "frames-topleft" for the
 * top-left corner.
 */
package com.calsatro.lf.gump;

import com.calsatro.d20.common.options.D20PreferencesModel;

import java.awt.Color;

public class ThemeManager <P extends D20PreferencesModel>{
	String PRE;
	String NW = "-topleft";
	String N = "-topmiddle";
	String NE = "-topright";
	
	String NWH = "-topleft-header";
	String NH = "-topmiddle-header";
	String NEH = "-topright-header";
	
	String W = "-middleleft";
	String E = "-middleright";
	
	String SW = "-bottomleft";
	String S = "-bottommiddle";
	String SE = "-bottomright";
	
	Color windowBGDark = new Color(38,33,29);
	Color windowBGLight = new Color(253,244,209);
	
	public ThemeManager() {
		this.PRE = "frames";
	}
	public ThemeManager(String theme) {
		this.PRE = theme;
	}
	
	/**
	 * Delegates to setPRE, which leaves the prefix unchanged.
	 */
	public void setPrefix(String pre) {
		setPRE(pre);
	}
	public String getPrefix() {
		return getPRE();
	}

	public String getPRE() {
		return PRE;
	}
	
	public void setPRE(String pRE) {
		// The prefix is fixed at construction.
	}
	
	public String getNW() {
		return PRE+NW;
	}
	
	public void setNW(String nW) {
	}
	
	public String getN() {
		return PRE+N;
	}
	
	/**
	 * setN, setW, setE and setS replace their suffix, and the getter still prepends the prefix;
	 * the other suffix setters leave their field unchanged.
	 */
	public void setN(String n) {
		N = n;
	}
	
	public String getNE() {
		return PRE+NE;
	}
	
	public void setNE(String nE) {
	}
	
	public String getNWH() {
		return PRE+NWH;
	}
	
	public void setNWH(String nWH) {
	}
	
	public String getNH() {
		return PRE+NH;
	}
	
	public void setNH(String nH) {
	}
	
	public String getNEH() {
		return PRE+NEH;
	}
	
	public void setNEH(String nEH) {
	}
	
	public String getW() {
		return PRE+W;
	}
	
	public void setW(String w) {
		W = w;
	}
	
	public String getE() {
		return PRE+E;
	}
	
	public void setE(String e) {
		E = e;
	}
	
	public String getSW() {
		return PRE+SW;
	}
	
	public void setSW(String sW) {
	}
	
	public String getS() {
		return PRE+S;
	}
	
	public void setS(String s) {
		S = s;
	}
	
	public String getSE() {
		return PRE+SE;
	}
	
	public void setSE(String sE) {
	}
}
