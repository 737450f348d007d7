/*
 * Holds a short link, its long form, a type code and a result flag.
 */
package com.galrato.yiweibo.datastructure;

import java.io.Serializable;

public class UrlShort implements Serializable {

	private static final long serialVersionUID = 5784215914540557718L;

	public String mUrlShort;
	public String mUrlLong;
	public int mType;
	public boolean mResult;
}
