package com.adobe.xmp.l;

/**
 * Three string accessors, plus d, which returns com.adobe.xmp.options.AliasOptions.
 */
public interface a_2
{

	String a();


	String b();


	String c();


	com.adobe.xmp.options.AliasOptions d();

}
