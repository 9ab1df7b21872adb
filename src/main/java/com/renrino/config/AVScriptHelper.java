/*
 * Exposes app settings, private-file deletion, a download queue, one-at-a-time alert dialogs and
 * event tracking behind plain string and number arguments. Each string key is turned into a
 * `CommonUtils.SettingNames` or event enum constant with `valueOf`. An unknown name makes getters
 * return the caller's default, and makes setters and `trackEvent` fail without effect. The static
 * `showingMessage` flag is shared by every instance and the dialog callbacks, so only one dialog
 * is open at a time.
 */
package com.renrino.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.controller.MainApp;
import com.renrino.appviewer.utils.CommonUtils;

import java.io.File;

public class AVScriptHelper {
    /**
     * Set true only after a dialog has actually been shown, and cleared by that dialog's Close
     * button. It is read both on the calling thread and inside the posted runnable.
     */
    static boolean showingMessage = false;

    /**
     * Returns true when the file is absent afterwards, including when it never existed. Returns
     * false for blank names, rejected names, a failed delete or any exception. Names are resolved
     * under the app's internal files directory.
     */
    public boolean deleteFile(String filename) {
        if (filename == null || filename.trim().isEmpty()) {
            CommonUtils.logDebug("Empty file name - " + filename);
            return false;
        }

        // Refusing any slash or ".." keeps the path inside `getFilesDir()`; for example
        // "../prefs.xml" or "a/b" are refused before any `File` is built.
        if (filename.contains("/") || filename.contains("..")) {
            CommonUtils.logDebug("Invalid file name - " + filename);
            return false;
        }

        try {
            File file = new File(MainApp.instance.getFilesDir() + "/" + filename);
            // A missing file still counts as success.
            if (file.exists()) {
                return file.delete();
            }
            return true;
        }
        catch (Exception ex) {
            CommonUtils.logDebug("Error deleting file - " + filename);
        }

        return false;
    }

    /**
     * Does not download anything itself. It records the request in the first of ten setting slots,
     * where slot N is the triple `downloadUrlN`, `downloadFileNameN` and `downloadTriesN`, with
     * tries reset to 0. Returns false when all ten URL slots are non-empty. `SettingNames` must
     * define all thirty of these constants for `valueOf` to succeed.
     */
    public boolean downloadFile(String url, String filename) {
        if (url == null || url.isEmpty() || filename == null || filename.isEmpty()) {
            return false;
        }

        if (filename.contains("/") || filename.contains("..")) {
            CommonUtils.logDebug("Invalid file name - " + filename);
            return false;
        }

        try {
            // The parsed value is discarded; only a thrown exception rejects the url.
            Uri.parse(url);
        }
        catch (Exception ex) {
            CommonUtils.logDebug("Invalid download url - " + url);
            return false;
        }

        // queue the download in the first free slot
        for (int i = 0; i < 10; i++) {
            // A slot is free when its stored URL is empty. For example, with slots 0 and 1 holding
            // URLs and slot 2 empty, the request is written to slot 2 and the loop stops.
            if (CommonUtils.getStringSetting(CommonUtils.SettingNames.valueOf("downloadUrl" + i), "").isEmpty()) {
                CommonUtils.setStringSetting(CommonUtils.SettingNames.valueOf("downloadUrl" + i), url);
                CommonUtils.setStringSetting(CommonUtils.SettingNames.valueOf("downloadFileName" + i), filename);
                CommonUtils.setIntSetting(CommonUtils.SettingNames.valueOf("downloadTries" + i), 0);
                return true;
            }
        }

        return false;
    }

    /**
     * The getters share this pattern: a key that names no `SettingNames` constant makes `valueOf`
     * throw, and the default is returned without reading storage.
     */
    public boolean getBoolValue(String key, boolean defaultValue) {
        CommonUtils.SettingNames name;
        try {
            name = CommonUtils.SettingNames.valueOf(key);
        } catch (Exception ex) {
            return defaultValue;
        }
        return CommonUtils.getBooleanSetting(name, defaultValue);
    }

    /**
     * The default is taken as an int and widened to float both on the error path and when passed
     * to `getFloatSetting`.
     */
    public float getFloatValue(String key, int defaultValue) {
        CommonUtils.SettingNames name;
        try {
            name = CommonUtils.SettingNames.valueOf(key);
        } catch (Exception ex) {
            return defaultValue;
        }
        return CommonUtils.getFloatSetting(name, defaultValue);
    }

    public String getId() {
        return CommonUtils.getAvid();
    }

    public int getIntValue(String key, int defaultValue) {
        CommonUtils.SettingNames name;
        try {
            name = CommonUtils.SettingNames.valueOf(key);
        } catch (Exception ex) {
            return defaultValue;
        }
        return CommonUtils.getIntSetting(name, defaultValue);
    }

    public long getLongValue(String key, long defaultValue) {
        CommonUtils.SettingNames name;
        try {
            name = CommonUtils.SettingNames.valueOf(key);
        } catch (Exception ex) {
            return defaultValue;
        }
        return CommonUtils.getLongSetting(name, defaultValue);
    }

    public String getStringValue(String key, String defaultValue) {
        CommonUtils.SettingNames name;
        try {
            name = CommonUtils.SettingNames.valueOf(key);
        } catch (Exception ex) {
            return defaultValue;
        }
        return CommonUtils.getStringSetting(name, defaultValue);
    }

    public int getUserGroup() {
        return CommonUtils.getUserGroup();
    }

    /**
     * Reads `lastConfigVersion`, which is 0 when never stored. It pairs with `setVersion`, which
     * writes the same setting.
     */
    public int getVersion() {
        int version = CommonUtils.getIntSetting(CommonUtils.SettingNames.lastConfigVersion, 0);
        CommonUtils.logDebug("last successful config version:" + version);
        return version;
    }

    /**
     * The setters ignore an unknown key, and any exception from storage, so the caller gets no
     * signal that nothing was written.
     */
    public void setBoolValue(String key, boolean value) {
        try {
            CommonUtils.setBooleanSetting(CommonUtils.SettingNames.valueOf(key), value);
        } catch (Exception ex) {}
    }

    public void setFloatValue(String key, float value) {
        try {
            CommonUtils.setFloatSetting(CommonUtils.SettingNames.valueOf(key), value);
        } catch (Exception ex) {}
    }

    public void setIntValue(String key, int value) {
        try {
            CommonUtils.setIntSetting(CommonUtils.SettingNames.valueOf(key), value);
        } catch (Exception ex) {}
    }

    public void setLongValue(String key, long value) {
        try {
            CommonUtils.setLongSetting(CommonUtils.SettingNames.valueOf(key), value);
        } catch (Exception ex) {}
    }

    /**
     * The name is passed through as a raw string, not checked against `SettingNames`. Any
     * exception from the override call is discarded.
     */
    public void setResourceString(String name, String value) {
        try {
            CommonUtils.setResourceOverride(name, value);
        } catch (Exception ex) {}
    }

    public void setStringValue(String key, String value) {
        try {
            CommonUtils.setStringSetting(CommonUtils.SettingNames.valueOf(key), value);
        } catch (Exception ex) {}
    }

    public void setVersion(int version) {
        CommonUtils.logDebug("new successful config version:" + version);
        CommonUtils.setIntSetting(CommonUtils.SettingNames.lastConfigVersion, version);
    }

    /**
     * Returns true once the dialog is queued, not once it is visible. Returns false for a null or
     * empty title or message, or while a dialog is already showing.
     */
    public boolean showMessage(final String title, final String message) {
        CommonUtils.logDebug("script attempting to show msg:" + message);

        if (title == null || title.isEmpty() || message == null || message.isEmpty() || showingMessage) {
            return false;
        }

        // The dialog is built and shown inside a runnable on `AVConfigManager`'s handler, with
        // `MainActivity.instance` as its context. The flag is checked again there because two
        // calls can both pass the earlier check before either runnable runs.
        AVConfigManager.instance.handler.post(new Runnable() {
            public void run() {

                if(!AVScriptHelper.showingMessage) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.instance);
                    dialogBuilder.setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AVScriptHelper.showingMessage = false;
                                }
                            });

                    try {
                        dialogBuilder.show();
                        // The flag is set only after `show()` returns without throwing, so a
                        // failed show does not block later messages.
                        AVScriptHelper.showingMessage = true;
                    } catch (Exception ex) {
                        CommonUtils.logDebug("Cannot show dialog in scrip helper");
                    }
                }
            }
        });

        return true;
    }

    /**
     * Both category and action must be exact enum constant names. A mismatch, or any exception
     * thrown by the tracking call, returns false.
     */
    public boolean trackEvent(String category, String action, String label) {
        try {
            CommonUtils.trackEvent(CommonUtils.EventCategory.valueOf(category), CommonUtils.EventAction.valueOf(action), label);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }
}
