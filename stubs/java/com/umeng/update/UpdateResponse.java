/*
 * Stand-in for the Umeng SDK, which no registry serves: only the members this app calls, written
 * from its callers.
 */
package com.umeng.update;

/** The newest version that the update server offers. */
public class UpdateResponse {
    public String version;
    public String updateLog;
    public String path;
}
