/*
 * Downloads one URL into the public Downloads directory as an AsyncTask, with a cancellable
 * progress dialog and a partial wake lock held while it runs. onPreExecute acquires the lock and
 * shows the dialog, then doInBackground runs downloadFile, which reports percent progress through
 * onProgressUpdate. onPostExecute passes the error string or null to showResult, which releases
 * the lock and offers the saved file to an app chooser. downloadFile fills filePath and
 * contentType for showResult to read later, and onCancelled releases the lock if the download is
 * cancelled.
 */
package com.renrino.appviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class FileDownloadTask extends AsyncTask
{
	/**
	 * Matches any character other than an ASCII letter, digit, underscore or dot.
	 */
	private static final Pattern invalidCharPattern = Pattern.compile("[^A-Za-z0-9_\\.]");	
	
    private Activity activity;
    private ProgressDialog progressDialog;    
    private PowerManager.WakeLock wakeLock;
    private String filePath;
    private String contentType;

    public FileDownloadTask(Activity activity)
    {
        this.activity = activity;
    }
    
    /**
     * Replaces each matched character with % and its uppercase hex code, then cuts the result to
     * at most 127 characters. For example, "/a b.pdf" becomes "%2Fa%20b.pdf".
     */
    public static String sanitizeFileName(String fileName)
	{
    	StringBuffer outputBuffer = new StringBuffer();
		Matcher invalidMatch = invalidCharPattern.matcher(fileName);
		
		while(invalidMatch.find())
		{
			invalidMatch.appendReplacement(outputBuffer, "%" + Integer.toHexString(invalidMatch.group().charAt(0)).toUpperCase());		
		}
		
		invalidMatch.appendTail(outputBuffer);
		
		String output = outputBuffer.toString();
		return output.substring(0, Math.min(output.length(), 127));
	}

    protected String downloadFile(final String... params)
	{
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
    
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
    
            int fileLength = connection.getContentLength();            
            contentType = connection.getContentType();
            input = connection.getInputStream();
            
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			String fileName = sanitizeFileName(url.getFile());			
			
            // FileOutputStream truncates any existing file with the same name.
            filePath = new File(downloadDir+"/"+fileName).getAbsolutePath();
            output = new FileOutputStream(filePath);
    
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1)
            {
                // Checked once per read of up to 4096 bytes. After cancel(true), AsyncTask calls
                // onCancelled instead of onPostExecute, so this null is not reported as success.
                if (isCancelled())
                {
                    input.close();
                    return null;
                }
                total += count;
                
                // getContentLength is -1 when the server sends no length, so progress is published
                // only when the size is known. For example, 2048 of 8192 bytes gives 25. Because
                // total is a long, total * 100 does not overflow.
                if (fileLength > 0)
                {
                    publishProgress(new Integer[] { (int) (total * 100 / fileLength) });
                }
                
                output.write(data, 0, count);
            }
        }
        catch (Exception e)
        {
            return e.toString();
        }
        finally
        {
            // Close errors are swallowed so the finally block cannot throw over the result already
            // chosen.
            try
            {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored) { }
    
            if (connection != null)
                connection.disconnect();
        }
        
        return null;
    }

    /**
     * The first report switches the dialog from indeterminate to a 0 to 100 bar. If onPreExecute
     * skipped the dialog because the activity was finishing, nothing is updated.
     */
    protected void updateProgress(Integer... progress)
    {
        super.onProgressUpdate(progress);
        
        if (progressDialog != null)
        {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * A non-null result is an error message, shown as a long toast. On success, the file is sent
     * as an ACTION_VIEW intent with the server's content type through a chooser. Exceptions from
     * the dialog or from building the intent are caught so they do not stop the rest.
     */
    protected void showResult(String result)
    {
        wakeLock.release();
        
        try
        {
        	if(progressDialog.isShowing())
        	{
        		progressDialog.dismiss();
        	}
        }
        catch(Exception e){}
        
        if (result != null)
        {
            Toast.makeText(activity,"Download error: "+result, Toast.LENGTH_LONG).show();
        }
        else
        {
        	Toast.makeText(activity,"File downloaded", Toast.LENGTH_SHORT).show();
        	try
        	{
        		Intent appIntent = new Intent(android.content.Intent.ACTION_VIEW);
            
        		// Drop parameters such as the charset from HTML content types
        		if(contentType != null && (contentType.startsWith("text/html")))
        		{
        			contentType = "text/html";
        		}
        	
        		appIntent.setDataAndType(Uri.fromFile(new File(filePath)), contentType);
        	
        		Intent intent = Intent.createChooser(appIntent, "Select an app to open this document");
        	
        		// Verify the intent will resolve to at least one activity
        		if (intent.resolveActivity(activity.getPackageManager()) != null)
        		{
        		    activity.startActivity(intent);
        		}
        	}
        	catch(Exception e){}
        }
    }

	@Override
	protected Object doInBackground(Object... params) {
		// Only the first parameter is used, as the URL string.
		return downloadFile((String) params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running so the download continues while the screen is
        // off. It is released in showResult or onCancelled.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();

        if(!activity.isFinishing())
        {
	        progressDialog = new ProgressDialog(activity);
	        progressDialog.setMessage("Downloading content ...");
	        progressDialog.setIndeterminate(true);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setCancelable(true);
	        // Cancelling the dialog calls cancel(true), and downloadFile then stops at its next
	        // isCancelled check.
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	            @Override
	            public void onCancel(DialogInterface dialog)
	            {
	                cancel(true);
	            }
	        });
	        progressDialog.show();
        }
	}

	@Override
	protected void onCancelled() {
		wakeLock.release();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// publishProgress is given an Integer[], so the varargs array keeps that runtime type and
		// the cast holds.
		updateProgress((Integer[]) values);
	}
}
