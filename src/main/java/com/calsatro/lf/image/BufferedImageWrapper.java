/*
 * Caches a rendered image with the width, height and rotation it was made for, so callers check
 * validate() before reusing peek() and store a new result with poke(). The image is transient:
 * custom serialization writes it as PNG after the default fields and reads it back with ImageIO.
 */
package com.calsatro.lf.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

public class BufferedImageWrapper implements Serializable{
	private static final long serialVersionUID = -5444400165726348087L;
	
	/**
	 * A -1 by -1 size makes validate() fail for any non-negative request until poke() stores real
	 * values.
	 */
	private Dimension _dim = new Dimension(-1,-1); 
	
	private int _rotationAbsAngle = Integer.MIN_VALUE;
	
	private transient BufferedImage _bImg;
	
	public boolean validate(int w, int h, int rotation) {
		return _dim.width==w && _dim.height==h && rotation==_rotationAbsAngle;
	}

	public BufferedImage peek() {
		return _bImg;
	}

	public void poke(BufferedImage bImg, int w, int h, int rotation) {
		_bImg = bImg;
		_dim.width = w;
		_dim.height = h;
		_rotationAbsAngle = rotation;
	}

	public void reset() {
		_dim = new Dimension(-1,-1);
		_bImg = null;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();
		if(_bImg!=null)
			ImageIO.write(_bImg, "png", out);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		_bImg = ImageIO.read(in);
	}
	
}
