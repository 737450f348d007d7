package com.umeng.update;

/**
 * Stand-in for Umeng's update listener: receives the result of UmengUpdateAgent.update, with
 * status 0 (update available), 1 (no update), 2 (not on Wi-Fi) or 3 (timeout).
 */
public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
