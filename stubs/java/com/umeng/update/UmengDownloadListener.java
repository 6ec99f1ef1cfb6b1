/*
 * Stand-in for the Umeng SDK, which no registry serves: only the members this app calls, written
 * from its callers.
 */
package com.umeng.update;

public interface UmengDownloadListener {
    void OnDownloadEnd(int result);
}
