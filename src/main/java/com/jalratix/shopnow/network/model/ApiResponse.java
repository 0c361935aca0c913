/*
 * Plain result holder filled by the response parsers and read by callers.
 */
package com.jalratix.shopnow.network.model;

public class ApiResponse {
    public boolean success;
    public String message;
    public int errorCode = -1;
    public Object data;
}
