/*
 * Stores a link area as a RectF; acceptVisitor here calls no visitor.
 */
package com.melvarex.viewer.core;

import android.graphics.RectF;

public class LinkInfo {
	public final RectF rect;
	public LinkInfo(float l, float t, float r, float b) { rect = new RectF(l,t,r,b); }
	public void acceptVisitor(LinkInfoVisitor visitor) {}
}
