package com.adobe.xmp.l;

/**
 * Single-value accessor that c_2 extends.
 */
public interface b_2 {

    String getValue();
}
