/*
 * Holds the method name that callers pass to RequestNetwork.startRequestNetwork.
 */
package com.norridor.back;

public class RequestNetworkController {
    public static final String GET = "GET";
}
