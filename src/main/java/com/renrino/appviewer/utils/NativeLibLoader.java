package com.renrino.appviewer.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Loads the app's native libraries, falling back to extracting them from the APK
// into a private directory when the regular load fails.
public class NativeLibLoader
{
    private static void deleteDirectory(File path)
    {
        try
        {
            File[] files = path.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    file.getName();
                    boolean delete = file.delete();
                    if (!delete)
                    {
                        CommonUtils.logDebug("LoadLib:Failed to remove " + file.getAbsolutePath());
                    }
                }
            }

            if (!path.delete())
            {
                CommonUtils.logDebug("LoadLib:Failed to remove " + path.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            CommonUtils.logDebug("LoadLib:Failed to remove old libs, " + e.getMessage());
        }
    }

    static boolean loadAllLibraries(Context context)
    {
        for (String name : getLibraryNames(context))
        {
            if (!tryLoadLibrary(context, name))
            {
                return false;
            }
        }
        return true;
    }

    static boolean tryLoadLibrary(Context context, String name)
    {
        assert context != null;

        File path = getLibFile(context, name);

        if (path.exists() || extractLibraries(context))
        {
            try
            {
                System.load(path.getAbsolutePath());
                return true;
            }
            catch (UnsatisfiedLinkError e)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public static File getLibDir(Context context)
    {
        return context.getDir("lib", Context.MODE_PRIVATE);
    }

    private static File getLibFile(Context context, String name)
    {
        String map = System.mapLibraryName(name);
        return new File(getLibDir(context), map);

    }

    public static void loadNativeLibraries(Context context)
    {
        String[] names = getLibraryNames(context);
        try
        {
            for (String name : names)
            {
                System.loadLibrary(name);
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            CommonUtils.trackEvent(CommonUtils.EventCategory.System,
                    CommonUtils.EventAction.Diagnostics, "ErrorLoadLibWorkaround");
            if (!NativeLibLoader.loadAllLibraries(context))
            {
                CommonUtils.trackEvent(CommonUtils.EventCategory.System,
                        CommonUtils.EventAction.Diagnostics, "ErrorLoadLibWorkaroundFail");
            }
        }
    }

    private static boolean unpackAttempted = false;
    private static String[] getLibraryNames(Context context)
    {
        String versionCode = "";
        try
        {
            PackageManager packageManager = context.getPackageManager();
            versionCode = String.valueOf(packageManager.getPackageInfo(context.getPackageName(), 0).versionCode);       
        }
        catch (PackageManager.NameNotFoundException ex)
        {
        }           
        return new String[]{"avinterop"+versionCode};
    }

    private static boolean extractLibraries(Context context)
    {
        if (unpackAttempted)
        {
            return false;
        }
        unpackAttempted = true;

        File libDir = getLibDir(context);
        deleteDirectory(libDir);

        try
        {
            ApplicationInfo appInfo = context.getApplicationInfo();
            ZipFile file = new ZipFile(new File(appInfo.sourceDir), ZipFile.OPEN_READ);

            String[] libs = getLibraryNames(context);

            for (String libName : libs)
            {
                String zipfilePath = "lib/" + Build.CPU_ABI + "/" + System.mapLibraryName(libName);
                ZipEntry entry = file.getEntry(zipfilePath);


                if (entry == null)
                {
                    CommonUtils.logDebug("LoadLib:" + appInfo.sourceDir + " doesn't have file " + zipfilePath);
                    file.close();
                    deleteDirectory(libDir);
                    return false;
                }

                File outFile = getLibFile(context, libName);
                CommonUtils.logDebug("LoadLib:Extracting native libraries into " + outFile.getAbsolutePath());
                assert(!outFile.exists()); // should have been deleted earlier.
                try
                {
                    if (!outFile.createNewFile())
                    {
                        throw new IOException();
                    }

                    InputStream ins = null;
                    FileOutputStream fos = null;
                    try
                    {
                        ins = file.getInputStream(entry);
                        fos = new FileOutputStream(outFile);
                        byte[] b = new byte[16384];
                        do
                        {
                            int read = ins.read(b);
                            if (read <= 0)
                            {
                                break;
                            }
                            fos.write(b, 0, read);
                        }
                        while (true);
                    }
                    finally
                    {
                        try
                        {
                            if (ins != null)
                            {
                                ins.close();
                            }
                        }
                        finally
                        {
                            if (fos != null)
                            {
                                fos.close();
                            }
                        }
                    }

                    // make the extracted library more permissive.
                    outFile.setReadable(true, false);
                    outFile.setExecutable(true, false);
                    outFile.setWritable(true);
                }
                catch (IOException e)
                {
                    // remove the partially extracted library
                    if (outFile.exists() && !outFile.delete())
                    {
                        CommonUtils.logDebug("LoadLib:Failed to delete " + outFile.getAbsolutePath());
                    }
                    file.close();
                    throw e;
                }
            }
            file.close();
            return true;
        }
        catch (IOException e)
        {
            CommonUtils.logDebug("LoadLib:Failed to unpack native libraries" + e.getMessage());
            deleteDirectory(libDir);
            return false;
        }
    }
}
