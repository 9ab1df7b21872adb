package com.renrino.appviewer.events;

/**
 * Event Listener for Browser Settings
 *
 *
 */
public interface BrowserSettingListener {

    /**
     * Called when a Browser Setting changes
     *
     * @param event Information relating to this event
     */
    void onSettingChanged(BrowserSettingEvent event);

}
