/*
 * Media type for JSON request bodies sent with OkHttp, in UTF-8.
 */
package com.galvinor.datacapture.helper;

import okhttp3.MediaType;

public class Consts {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
