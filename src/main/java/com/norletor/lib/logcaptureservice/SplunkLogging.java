/*
 * Runs a log capture session and uploads what it produces. collectAndSendLog first retries
 * whatever is left in /cache/Logs/, then fills in the SplunkModel and starts a SplunkManager with
 * a listener. The listener uploads the first entry as soon as it exists and the rest when capture
 * completes, broadcasting progress and errors to all users unless remote mode is set. Session
 * state sits in static fields (active manager, filter, duration, retry counter, remote flag), so
 * only one session is tracked at a time. Uploads go through ReportLog.send, where 0 means the
 * server answered 200.
 */
package com.norletor.lib.logcaptureservice;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappiq.shareusagedata.BoardConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplunkLogging
{
   /**
    * Active session, or null once stopLogging succeeds or the completion callback has run.
    */
   private static SplunkManager mSplunkManager;
   private static String filterString = "empty";
   private static int secToLog = 0;
   /**
    * Counts consecutive failed upload rounds in sendEntriesToSplunk; it is reset to 0 on success
    * and after giving up.
    */
   private static int attemptsCount = 0;
   private static AtomicBoolean mIsRemote = new AtomicBoolean();

	protected static void collectAndSendLog(final Context context, String mode, final SplunkModel splunkModel)
	{
		Log.d("SplunkLogging", "collecting log by command "+splunkModel.getCommand()+" with mode "+mode);

		// The stop command returns before the remote flag is touched or any leftovers are sent.
		if("stop-logging.command".equals(splunkModel.getCommand()))
		{
			stopLogging();
			return;
		}

		// Set before the leftover upload so that send() already knows whether to suppress the
		// broadcast.
		mIsRemote.set("logs_remote_mode".equals(mode));
		// Leftovers from earlier sessions are sent first, and the result is ignored; with
		// sendExisting true the "previously sent" broadcast fires even if none succeeded.
		send(context, true);
		secToLog = splunkModel.getSecToLog();

		// A zero duration is replaced by 600 on the model only, while the static secToLog stays 0.
		if(secToLog == 0)
		{
			Log.e("SplunkLogging", "Sec to log can't equal 0");
			splunkModel.setSecToLog(600);
		}

		splunkModel.setIdentifier(getIdentifier(context));
		splunkModel.setFilterString(filterString);

		OnSplunkLoggingListener listener = new OnSplunkLoggingListener()
		{
			@Override
			public void onComplete(String commandComplete, List<String> entriesList)
			{
				Log.d("SplunkLogging", "onComplete");
				// A null command skips uploading and the parameter reset, but the manager
				// reference is still cleared below.
				if(commandComplete != null)
				{
               if (!isRemoteMode())
               {
                  Intent loggingFinishedIntent = new Intent("com.norletor.lib.logcaptureservice.LOGS_FINISHED");
                  loggingFinishedIntent.putExtra("reason", "stop-logging-command-reason");
                  context.sendBroadcastAsUser(loggingFinishedIntent, UserHandle.ALL);
               }
					try
					{
						if(sendEntriesToSplunk(context, entriesList))
						{
							if(!isRemoteMode())
							{
								Intent intent = new Intent("com.norletor.lib.logcaptureservice.LOGS_FINISHED");
								intent.putExtra("reason", "entries_sent");
								context.sendBroadcastAsUser(intent, UserHandle.ALL);
							}

                     // File.delete removes only an empty directory, so this succeeds only when no
                     // entry files remain.
                     File folder = new File("/cache/Logs/");

                     if(folder.exists() && folder.isDirectory())
                     {
                        boolean success = folder.delete();
                        Log.d("SplunkLogging", "Delete Splunk folder " + success);
                     }
						}
						else
						{
							Log.e("SplunkLogging", "Error occurred. Can't save entries.");
						}
					}
					catch (SecurityException e)
					{
						Log.e("SplunkLogging", "There are logs that cannot be sent successfully");
					}

				   resetParameters();
				}
				mSplunkManager = null;
			}

			@Override
			public void onFirstEntryCompleted(String firstEntryPath)
			{
				List<String> oneEntryList = new ArrayList<>();
				oneEntryList.add(firstEntryPath);
				// A null path short-circuits before any send; on failure the listener is
				// unregistered first and the whole session is stopped.
				if(firstEntryPath == null || !sendEntriesToSplunk(context, oneEntryList))
				{
					Log.e("SplunkLogging", "Can't send first entry.");
					mSplunkManager.removeCallback(this);
					stopLogging();
				}
            else if (!isRemoteMode())
            {
               Intent firstEntryCreatedIntent = new Intent("com.norletor.lib.logcaptureservice.LOGS_FINISHED");
               firstEntryCreatedIntent.putExtra("reason", "sent-first-entry-reason");
               context.sendBroadcastAsUser(firstEntryCreatedIntent, UserHandle.ALL);
            }
			}

			@Override
			public void onError(Throwable throwable)
			{
				Log.e("SplunkLogging", "Can't save logs to file", throwable);
            stopLogging();
			}
		};

		mSplunkManager = new SplunkManager(context, splunkModel);
		mSplunkManager.startLogging(context, listener, isRemoteMode() || "logs_usb_stick_mode".equals(mode));
	}

   static void stopLogging()
   {
      // Without an active logging session the manager reference is left as it is.
      if(mSplunkManager != null && mSplunkManager.isLogging())
      {
         mSplunkManager.stopLogging("stop-logging.command");
         mSplunkManager = null;
      }
   }

   static boolean isRemoteMode()
   {
      return mIsRemote.get();
   }

   /**
    * Retries only when every entry failed, because send returns 0 if at least one succeeded;
    * attempts go 0, 1, 2, and after the third failure a server-error broadcast is sent, the
    * counter resets and false is returned.
    */
   private static boolean sendEntriesToSplunk(Context context, List<String> entries)
   {
      if(attemptsCount < 3)
      {
         if(send(context, entries) == 0)
         {
            attemptsCount = 0;
            return true;
         }
         attemptsCount++;
         return sendEntriesToSplunk(context, entries);
      }
      else
      {
         Intent onCommunicationErrorBroadcast = new Intent("com.norletor.lib.logcaptureservice.LOGS_SERVER_ERROR");
         context.sendBroadcastAsUser(onCommunicationErrorBroadcast, UserHandle.ALL);
         attemptsCount = 0;
         return false;
      }
   }

	private static String getIdentifier(Context context)
	{
		String userId = BoardConfiguration.getHashedBuildNumber(context);
		// The pattern is two-digit year, month, day, hour and minute, so identifiers differ only
		// per minute.
		SimpleDateFormat date = new SimpleDateFormat("yyMMddHHmm");
		String timeStamp = date.format(Calendar.getInstance().getTime());
		return userId + "_" + timeStamp;
	}

   /**
    * Uploads every file in /cache/Logs/ and returns 0 if any succeeded, or always when
    * sendExisting is set; for example, 1 of 3 files gives the message "1/3". A missing folder or a
    * null listing returns -1.
    */
   private static int send(Context context, boolean sendExisting)
   {
      File folder = new File("/cache/Logs/");
      try
      {
         if(folder.exists())
         {
            Log.d("SplunkLogging", "sending entries");
            int succeed = 0;

            File[] fileList = folder.listFiles();
            // listFiles returns null when the path is not a readable directory.
            if(fileList != null)
            {
               for(File f : fileList)
               {
                  int result = ReportLog.send(context, f.getAbsolutePath());
                  if(result == 0)
                  {
                     succeed++;
                  }
                  else if(result == -1)
                  {
                     Log.d("SplunkLogging", "Sending " + f.getPath() + ": Server issue or File does not exist");
                  }
                  else
                  {
                     Log.d("SplunkLogging", "Sending " + f.getPath() + ": returned error code " + result);
                  }
               }

					if (sendExisting || succeed > 0)
					{
                  String message = String.valueOf(succeed) + "/" + String.valueOf(fileList.length);
                  if (!isRemoteMode())
                  {
							  showToast(context, sendExisting ? "key_previously_sent" : "key_entries_sent", message);
                  }

						return 0;
					}
					else if (succeed == 0)
					{
						return -1;
					}

            }
            else
            {
               Log.e("SplunkLogging", "Splunk folder is empty. Possibly all entries was already sent.");
            }
         }
      }
      catch(SecurityException e)
      {
         Log.e("SplunkLogging", "Need permission to manipulate folder");
      }

      return -1;
   }

	/**
	 * Like the folder variant, but for explicit paths; it returns 0 when at least one path
	 * succeeded.
	 */
	private static int send(Context context, List<String> entries)
	{
		try
		{
			Log.d("SplunkLogging", "sending entries");
			int succeed = 0;

			for(String path : entries)
			{
				int result = ReportLog.send(context, path);
				if(result == 0)
				{
					succeed++;
				}
				else if(result == -1)
				{
					Log.d("SplunkLogging", "Sending " + path + ": Server issue or File does not exist");
				}
				else
				{
					Log.d("SplunkLogging", "Sending " + path + ": returned error code " + result);
				}
			}

			if (succeed > 0)
			{
            String message = String.valueOf(succeed) + "/" + String.valueOf(entries.size());
            if (!isRemoteMode())
            {
					showToast(context, "key_entries_sent", message);
            }

				return 0;
			}
			else if (succeed == 0)
			{
				return -1;
			}
		}
		catch(SecurityException e)
		{
			Log.e("SplunkLogging", "Need permission to manipulate folder");
		}

		return -1;
	}

  private static void showToast(Context context, String key, String message)
  {
     // The "Message" extra carries a lookup key rather than text, and the count goes in "extra"
     // only when non-empty.
     Intent intent = new Intent("com.norletor.lib.logcaptureservice.LOGS_SENT");
     intent.putExtra("Message", key);
     if(!TextUtils.isEmpty(message))
     {
        intent.putExtra("extra", message);
     }
     context.sendBroadcastAsUser(intent, UserHandle.ALL);
  }

	/**
	 * Restores the defaults that ReportLog.prepareJSON treats as "no filter" and "no duration".
	 */
	private static void resetParameters()
	{
		filterString = "empty";
		secToLog = 0;
	}
}
