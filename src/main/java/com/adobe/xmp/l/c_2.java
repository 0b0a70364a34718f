package com.adobe.xmp.l;

/**
 * Extends b_2 with the string accessor a and restates getValue.
 */
public interface c_2 extends b_2
{

	String a();


	@Override
	String getValue();

}
