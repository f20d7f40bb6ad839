/*
 * Callbacks BookBoxAPI posts: a lock index with its open state, and board info text.
 */
package com.cyroren.sdk.bookbox;

public interface BookBoxListener {
    void onLockStatus(int index, boolean isOpen);
    void onBoardData(String version);
}
