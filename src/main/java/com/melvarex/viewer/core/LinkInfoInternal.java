package com.melvarex.viewer.core;

/**
 * Link to another page of the document; pageNumber is the page index it leads to.
 */
public class LinkInfoInternal extends LinkInfo {
	public final int pageNumber;

	public LinkInfoInternal(float l, float t, float r, float b, int p) {
		super(l, t, r, b);
		pageNumber = p;
	}

	@Override
	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitInternal(this);
	}
}
