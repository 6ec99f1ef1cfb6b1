/*
 * Stand-in for the Umeng SDK, which no registry serves: only the members this app calls, written
 * from its callers.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    /** updateStatus: 0 update, 1 none, 2 not on wifi, 3 time out. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
