/*
 * Holds a server response: a status code, a message and a DataObject payload.
 */
package com.syvitia.sdk.unity;

public class RuleSvrData {

    public int code;
    public String msg;
    public DataObject data;
}
