package com.vellenia.blelibrary.base.interfaces;

/**
 * Called once the notify descriptor write has completed after the MTU exchange; BaseDevice passes
 * the notify characteristic UUID.
 */
public interface NotificationFilsh {
    void notificationFilsh(String mac);
}
