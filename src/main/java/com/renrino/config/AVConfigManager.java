package com.renrino.config;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.renrino.appviewer.controller.MainApp;
import com.renrino.appviewer.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class AVConfigManager
{
    protected static AVConfigManager instance;
    Handler handler = new Handler(Looper.getMainLooper());

    private AVConfigManager()
    {

        ContextFactory.initGlobal(new ScriptContextFactory(this));
    }

    private String readFileContents(String fileName)
    {
        FileInputStream fis;
        try
        {
            fis = MainApp.instance.openFileInput(fileName);
        }
        catch (FileNotFoundException e)
        {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        try
        {
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while (line != null)
            {
                sb.append(line).append("\n");
                line = reader.readLine();
            }
            return sb.toString();
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try {
                reader.close();
                fis.close();
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    final void runConfigLoop()
    {
        try
        {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            while (true)
            {
                try
                {
                    // while downloads are still pending, retry them every 5 hours;
                    // otherwise download and apply the config every hour
                    if (processDownloads())
                    {
                        try
                        {
                            Thread.sleep(5 * DateUtils.HOUR_IN_MILLIS);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else
                    {
                        if (downloadAndApplyConfig())
                        {
                            processDownloads();
                        }
                        try
                        {
                            Thread.sleep(DateUtils.HOUR_IN_MILLIS);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch(Exception e)
                {
                    CommonUtils.logDebug("Unexpected exception when running configmanager, pausing for an hour - " + e.getMessage());
                    Thread.sleep(DateUtils.HOUR_IN_MILLIS);
                }
            }
        }
        catch(Exception e)
        {
            CommonUtils.logDebug("Very unexpected exception when running configmanager. Exiting thread - " + e.getMessage());
        }
    }

    public static void initialize(Activity activity)
    {
        if (instance == null)
        {
            instance = new AVConfigManager();

            new Thread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Thread.currentThread().setName("configManager");
                            instance.runConfigLoop();
                        }
                    }
            ).start();
        }

    }

    private boolean downloadFile(String url, String destFileName)
    {
        InputStream instr = null;
        FileOutputStream fos = null;
        HttpURLConnection connection = null;

        CommonUtils.logDebug("Starting download of " + url + " to " + destFileName);

        PowerManager pm = (PowerManager) MainApp.instance.getSystemService(android.content.Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        wakeLock.acquire();

        try
        {
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error response
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new Exception("Error downloading - unexpected response - " + connection.getResponseCode());
            }
            instr = connection.getInputStream();
            fos = MainApp.instance.openFileOutput(destFileName, android.content.Context.MODE_PRIVATE);
            byte[] buffer = new byte[65536];
            while (true)
            {
                int len = instr.read(buffer);
                if (len == -1)
                {
                    break;
                }
                fos.write(buffer, 0, len);
            }
            CommonUtils.logDebug("Download of " + url + " to " + destFileName + " completed");

        }
        catch (Exception e)
        {
            CommonUtils.logDebug("Download of " + url + " to " + destFileName + " failed - " + e.getMessage());
            return false;
        }
        finally
        {
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
                if (instr != null)
                {
                    instr.close();
                }
            }
            catch (IOException e)
            {
            }
            if (connection != null)
            {
                connection.disconnect();
            }
            wakeLock.release();
        }
        return true;
    }

    private boolean downloadAndApplyConfig()
    {
        if (downloadFile(CommonUtils.configUrl, "config.js"))
        {
            String configScript = readFileContents("config.js");
            if (configScript != null)
            {
                if (runConfigScript(configScript))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean runConfigScript(String script)
    {
        try
        {
            Context rhino = ContextFactory.getGlobal().enterContext();
            try
            {
                CommonUtils.logDebug("Running config script");
                CommonUtils.logDebug("Setting class shutter");
                rhino.setClassShutter(new ClassShutter() {
                    @Override
                    public boolean visibleToScripts(String className) {
                        return className.equals("com.renrino.config.AVScriptHelper");
                    }
                });
                //  Initialize the standard objects (Object, Function, etc.)
                //  This must be done before scripts can be executed.
                ScriptableObject scope = rhino.initStandardObjects();

                CommonUtils.logDebug("Executing config script");
                rhino.evaluateString(scope, script, "", 0, null);

                CommonUtils.logDebug("calling config process function");
                Object result = rhino.evaluateString(scope, "process()", "", 0, null);
                if (result == null)
                {
                    return true;
                }
                String strResult = Context.toString(result);
                if (strResult != null) {
                    strResult.isEmpty();
                }
                return true;
            }
            catch(Exception e)
            {
                CommonUtils.logDebug("Error while running config script - " + e.getMessage());
                CommonUtils.trackEvent(CommonUtils.EventCategory.System,
                        CommonUtils.EventAction.Diagnostics,
                        "ConfigEvalJsonParseEvaluateFail-" + e.getMessage());
            }
            finally
            {
                Context.exit();
            }
        }
        catch (Exception e)
        {
            CommonUtils.trackEvent(CommonUtils.EventCategory.System,
                    CommonUtils.EventAction.Diagnostics,
                    "ConfigEvalJsonParseEvaluateFail-" + e.getMessage());
        }
        return false;
    }

    public static class SandboxNativeJavaObject extends NativeJavaObject {

        private static final long serialVersionUID = 1L;

        public SandboxNativeJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
            super(scope, javaObject, staticType);
        }

        @Override
        public Object get(String name, Scriptable start) {
            if (name.equals("getClass"))
                return NOT_FOUND;
            return super.get(name, start);
        }
    }

    private static File resolveInFilesDir(String fileName) throws IOException
    {
        File base = MainApp.instance.getFilesDir().getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator))
        {
            throw new IOException("File name is outside the files directory - " + fileName);
        }
        return target;
    }

    private boolean processDownloads()
    {
        boolean stillToProcess = false;
        for (int index=0; index<10; index++)
        {
            String url = CommonUtils.getStringSetting(CommonUtils.SettingNames.valueOf("downloadUrl" + index), "");
            if (url != null && !url.isEmpty())
            {
                final String destFileName = CommonUtils.getStringSetting(CommonUtils.SettingNames.valueOf("downloadFileName" + index), "");
                int attemptCount = CommonUtils.getIntSetting(CommonUtils.SettingNames.valueOf("downloadTries" + index), 0);
                boolean downloaded;
                // each slot has its own temporary file, so a later download does not overwrite one not yet copied
                final String tempFileName = "tempdata" + index + ".tmp";
                if (downloadFile(url, tempFileName))
                {
                    // copy the downloaded file to its destination on the main thread
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            InputStream in = null;
                            try
                            {
                                in = new FileInputStream(MainApp.instance.getFilesDir() + "/" + tempFileName);
                            }
                            catch (Exception e)
                            {
                                CommonUtils.logDebug("Error opening input file - " + tempFileName + " - " + e.getMessage());
                            }

                            if (in != null)
                            {
                                try
                                {
                                    OutputStream out = null;
                                    try
                                    {
                                        out = new FileOutputStream(resolveInFilesDir(destFileName));
                                    }
                                    catch (Exception e)
                                    {
                                        CommonUtils.logDebug("Error opening output file - " + destFileName + " - " + e.getMessage());
                                    }

                                    if (out != null)
                                    {
                                        byte[] buf = new byte[65536];
                                        int len;
                                        try
                                        {
                                            while ((len = in.read(buf)) > 0) {
                                                out.write(buf, 0, len);
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            CommonUtils.logDebug("Error copying downloaded file to dest - " + e.getMessage());
                                        }
                                        finally
                                        {
                                            try {
                                                out.close();
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                        }
                                    }
                                }
                                finally
                                {
                                    try {
                                        in.close();
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            }
                        }
                    });
                    downloaded = true;
                }
                else
                {
                    downloaded = false;
                }
                if (downloaded)
                {
                    CommonUtils.setStringSetting(CommonUtils.SettingNames.valueOf("downloadUrl" + index), null);
                    CommonUtils.setStringSetting(CommonUtils.SettingNames.valueOf("downloadFileName" + index), null);
                    CommonUtils.setIntSetting(CommonUtils.SettingNames.valueOf("downloadTries" + index), 0);
                }
                else
                {
                    CommonUtils.setIntSetting(CommonUtils.SettingNames.valueOf("downloadTries" + index), attemptCount + 1);
                    if (attemptCount > 3)
                    {
                        CommonUtils.logDebug("Too many tries, giving up on downloading - " + url);
                        // give up
                        CommonUtils.setStringSetting(CommonUtils.SettingNames.valueOf("downloadUrl" + index), null);
                        CommonUtils.setStringSetting(CommonUtils.SettingNames.valueOf("downloadFileName" + index), null);
                        CommonUtils.setIntSetting(CommonUtils.SettingNames.valueOf("downloadTries" + index), 0);
                    }
                    else
                    {
                        stillToProcess = true;
                    }
                }
            }
        }
        return stillToProcess;
    }

}
