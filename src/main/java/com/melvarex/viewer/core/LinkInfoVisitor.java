package com.melvarex.viewer.core;

/**
 * Handles each kind of link in its own method; a link calls the method of its kind from
 * acceptVisitor.
 */
public abstract class LinkInfoVisitor {
	public abstract void visitInternal(LinkInfoInternal li);

	public abstract void visitExternal(LinkInfoExternal li);
}
