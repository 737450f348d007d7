package com.umeng.update;

/**
 * Stand-in for Umeng's update description. The app only passes it along; the stand-in update
 * agent never offers an update, so it holds nothing.
 */
public class UpdateResponse {
}
