package com.renrino.appviewer.events;

import com.renrino.appviewer.controller.BrowserSettingsController.BrowserSettings;

import java.util.EventObject;

/**
 * Browser Settings Event Class
 *
 *
 */
public class BrowserSettingEvent extends EventObject {

    /**
     * Both fields can be changed after construction, so one event object can be reused for several
     * changes.
     */
    private BrowserSettings setting;
    /**
     * Stored as Object; the listener must cast it to the type that matches the setting.
     */
    private Object value;

    /**
     * Creates a settings event
     *
     * @param source The actual Object the event was triggered by
     * @param setting The Browser Setting that changed
     * @param value The value the setting changed to
     */
    public BrowserSettingEvent(Object source, BrowserSettings setting, Object value) {
        // EventObject requires a non-null source and throws otherwise.
        super(source);
        this.setting = setting;
        this.value = value;
    }

    /**
     * Gets the setting that changed
     *
     * @return The setting that changed
     */
    public BrowserSettings getSetting() {
        return setting;
    }

    /**
     * Gets the value that the setting changed to
     *
     * @return The value that the setting changed to
     */
    public Object getValue() {
        return value;
    }

    /**
     * Sets the setting that changed
     *
     * @param setting The setting that changed
     */
    public void setSetting(BrowserSettings setting) {
        this.setting = setting;
    }

    /**
     * Sets the value this event is holding for the {@code BrowserSettings} that
     * changed
     *
     * @param value The value this event is holding for the {@code
     *              BrowserSettings} that changed
     */
    public void setValue(Object value) {
        this.value = value;
    }

}
