/*
 * Checked exception whose text lives only in m_sDescription; getMessage stays null.
 */
package com.melvarex.utils;

public class FCException extends Exception {

	private static final long serialVersionUID = 5270802832840867037L;

	public String m_sDescription;
	
	public FCException(String sDescription) {
		m_sDescription = sDescription;
	}
}
