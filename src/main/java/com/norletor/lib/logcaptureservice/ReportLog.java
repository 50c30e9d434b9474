/*
 * Turns a split logcat, tombstone or ANR file into one JSON metrics record, writes it as a
 * one-element array to /cache/splunk.json, moves that file into /cache/Logs/ under a caller-chosen
 * name, and POSTs files from there to the region's "metrics" URL. Each public prepare method reads
 * its split file, builds the record in the static obj field through buildJSONTitle and an entry
 * builder, then overwrites splunk.json. replaceJsonToSplunkPath has to run before the next prepare
 * call, because each prepare call overwrites splunk.json. Every builder shares obj, so each
 * build-then-write pair relies on nothing rebuilding obj in between.
 */
package com.norletor.lib.logcaptureservice;

import android.content.Context;
import android.os.SMARTBuild;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.ModelType;
import com.norletor.lib.logcaptureservice.utils.BaseAccessPoint;
import com.norletor.lib.logcaptureservice.utils.CommonUtils;
import com.norletor.smartregionapi.SMARTRegionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportLog
{
   public static void prepareTombstoneFile(String identifier, File tombstoneSplitFile, int filesCount) throws IOException, JSONException, SecurityException
   {
      // Tombstone and ANR text is read with "\n" as the second argument, while the logcat path
      // passes null.
      String tombstone = CommonUtils.getFileAsString(tombstoneSplitFile, "\n");
      prepareTombstoneEntry(identifier, filesCount, tombstone);
      // The entry must be built first because writeJsonToFile serializes whatever obj holds at
      // that moment.
      writeJsonToFile();
   }

   public static void prepareLogcatFile(SplunkModel splunkModel, int filesCount, File logcatSplitFile, List<BaseAccessPoint> networkList, String smartCloudStatus) throws IOException, JSONException, SecurityException
   {
      String logcat = CommonUtils.getFileAsString(logcatSplitFile, null);
      prepareLogcatEntry(splunkModel, filesCount, logcat, networkList, smartCloudStatus);
      writeJsonToFile();
   }

	public static void prepareAnrFile(String identifier, File anrSplitFile, int filesCount) throws IOException, JSONException, SecurityException
	{
		String anr = CommonUtils.getFileAsString(anrSplitFile, "\n");
		prepareAnrEntry(identifier, filesCount, anr);
		writeJsonToFile();
	}

   /**
    * Record under construction; each buildJSONTitle call replaces it, and it stays null until the
    * first build.
    */
   private static JSONObject obj;

   /**
    * Resets obj to the fixed header fields and returns a separate metadata object; the caller must
    * attach it under "metadata" itself, otherwise the written record has no metadata.
    */
   private static JSONObject buildJSONTitle(String identifier, String metricLabel) throws JSONException
   {
      obj = new JSONObject();
      obj.put("serviceId", "support");
      obj.put("category", "log");
      obj.put("componentId", "logging");
      obj.put("metricLabel", metricLabel);
      obj.put("type", "log");
      JSONArray val = new JSONArray();
      // JSONArray.put returns the same array, so "value" is serialized as [1].
      obj.put("value", val.put(1));
      JSONObject meta = new JSONObject();
      meta.put("Identifier", identifier);

      if(isCasper())
      {
         meta.put("Model", getCasperSubfamily());
      }
      else
      {
         meta.put("Model", SMARTBuild.MODEL);
      }

      return meta;
   }

   private static boolean isCasper()
   {
      return SMARTBuild.MODEL == ModelType.iQH811;
   }

   private static String getCasperSubfamily()
   {
      // Checked in order and the first match wins; a model matching none of them falls back to its
      // own string form.
      if(SMARTBuild.isRoute56())
      {
         return "Route56";
      }
      
      if(SMARTBuild.isPhantomTrain())
      {
         return "PHT";
      }

      if(SMARTBuild.isPhantomSquirrel())
      {
         return "PHS";
      }
      
      return SMARTBuild.MODEL.toString();
   }

   /**
    * In start-logging mode "Number" starts as "", otherwise "1"; "Logcat" is an empty placeholder
    * that callers may fill later.
    */
   private static void prepareJSON(String identifier, boolean isStartLoggingMode, String filterString, int secToLog) throws JSONException
   {
      JSONObject meta = buildJSONTitle(identifier, "logs");
      meta.put("Logcat", "");
      meta.put("Number", (isStartLoggingMode)? "" : "1");

      // filterString must be non-null; the sentinel "empty" (SplunkLogging's default) leaves
      // "Filter_String" out entirely.
      if(!filterString.equals("empty"))
      {
         meta.put("Filter_String", filterString);
      }

      // A duration of 0 leaves "Time_Logged" out; for example, 600 is written as
      // "Time_Logged":600.
      if(secToLog != 0)
      {
         meta.put("Time_Logged", secToLog);
      }

      meta.put("noiq", CommonFrameworkUtils.isNoIqEnabled(LogCaptureService.getContext()));
      obj.put("metadata", meta);
   }

   /**
    * Always builds in start-logging mode, so the "" placeholder for "Number" is then replaced by
    * the integer index of this chunk.
    */
   private static void prepareLogcatEntry(String identifier, String filterString, int secToLog, int index, String logcatString, List<BaseAccessPoint> networks, String smartCloudStatus) throws JSONException
   {
      prepareJSON(identifier, true, filterString, secToLog);
      JSONObject metadata = obj.getJSONObject("metadata");
      metadata.put("Number", index);

      // A null or empty chunk keeps the "" placeholder instead of dropping the key.
      if(!TextUtils.isEmpty(logcatString))
      {
         metadata.put("Logcat", logcatString);
      }

      // Each access point becomes an {"ssid","level"} object; for example, two points give a
      // two-element "networks" array, and an empty or null list omits the key.
      if(networks != null && !networks.isEmpty())
      {
         JSONArray networkPoints = new JSONArray();

         for(BaseAccessPoint ap : networks)
         {
            JSONObject jo = new JSONObject();
            jo.put("ssid", ap.getSsid());
            jo.put("level", ap.getLevel());
            networkPoints.put(jo);
         }

         metadata.put("networks", networkPoints);
      }
      metadata.put("cloud_status", smartCloudStatus);
   }

   private static void prepareLogcatEntry(SplunkModel model, int index, String logcatString, List<BaseAccessPoint> networks, String smartCloudStatus) throws JSONException
   {
      prepareLogcatEntry(model.getIdentifier(), model.getFilterString(), model.getSecToLog(), index, logcatString, networks, smartCloudStatus);
   }

   private static void prepareTombstoneEntry(String identifier, int index, String tombstoneString) throws JSONException
   {
      JSONObject meta = buildJSONTitle(identifier, "tombstones");
      meta.put("Tombstone", tombstoneString);
      meta.put("Number", index);
      obj.put("metadata", meta);
   }

	private static void prepareAnrEntry(String identifier, int index, String anrString) throws JSONException
	{
		JSONObject meta = buildJSONTitle(identifier, "anrs");
		meta.put("ANR", anrString);
		meta.put("Number", index);
		obj.put("metadata", meta);
	}

   /**
    * Moves previously created file to folder 'Logs'
    * @param newName which will be set to file
    * @return full path or null
    */
   public static String replaceJsonToSplunkPath(String newName)
   {
      // Only the last directory level is created here, so /cache itself has to exist already.
      File folder = new File("/cache/Logs/");

      if(!folder.exists())
      {
         folder.mkdir();
      }

      File jsonFile = new File("/cache/splunk.json");
      File splunkOutFile = new File(folder, newName);

      if(CommonUtils.exists(jsonFile))
      {
         // An existing file with the target name is removed first so the rename has a free
         // destination; a failed delete is only logged.
         if(CommonUtils.exists(splunkOutFile) && !splunkOutFile.delete())
         {
            Log.e("ReportLog", "Can't delete spam file");
         }

         jsonFile.renameTo(splunkOutFile);

         // The destination path is returned whenever splunk.json existed beforehand.
         return splunkOutFile.getAbsolutePath();
      }
      else
      {
         Log.e("ReportLog", "Can't move file to out folder");
      }

      return null;
   }

   private static void writeJsonToFile() throws IOException
   {
      // The single record is wrapped in an array, and the writer is opened with append set to
      // false, so each call replaces the previous content.
      JSONArray arr = new JSONArray();
      arr.put(obj);
      FileWriter writer = new FileWriter(new File("/cache/splunk.json"), false);
      try
      {
         writer.write(arr.toString());
         writer.flush();
      } finally
      {
         // Closing in finally releases the file even when write or flush throws.
         writer.close();
      }
   }

   /**
    * @param fileFullPath path to file
    * @return 0 on success, -1 when Server returned exception or file doesn't exist, otherwise the response code
    */
   public static int send(Context context, String fileFullPath)
   {
      // The target URL comes from the region manager's "metrics" entry, which is looked up on
      // every call.
      String server = new SMARTRegionManager(context).getURL("metrics");

      File file = new File(fileFullPath);

      try
      {
         URL url = new URL(server);
         HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
         int result;
         try
         {
            // The connection is already open here, so the early -1 return still passes through
            // finally and disconnects.
            if(!file.exists())
            {
               return -1;
            }
            urlConnection.setDoOutput(true);

            urlConnection.setRequestMethod("POST");
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // Content-Length.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            CommonUtils.writeStream(file, out);

            // The response code is read only after the whole file has been written to the request
            // body.
            result = urlConnection.getResponseCode();
            // Only 400 gets extra logging; any other non-200 code is returned unchanged to the
            // caller.
            if(result == 400)
            {
               Log.d("ReportLog", "Unsuccessful sending: " + urlConnection.getErrorStream() + " ResponseMessage: " + urlConnection.getResponseMessage());
            }
         }catch(ProtocolException e)
         {
            Log.e("ReportLog", "Unable to POST!");
            return -1;
         } catch (IOException ioe)
         {
            Log.e("ReportLog", "I/O Stream error", ioe);
            return -1;
         } finally
         {
            urlConnection.disconnect();
         }
         // Only 200 counts as success and deletes the file so later folder scans do not resend it;
         // for example, 201 is returned as 201 and the file stays.
         if (result == 200)
         {
            file.delete();
            return 0;
         }
         else
         {
            return result;
         }
      } catch (MalformedURLException e) {
         Log.e("ReportLog", "Server URL error!");
      } catch (IOException ioe) {
         Log.e("ReportLog", "Connection error", ioe);
      }
      // Bad URLs and connection-level failures both end here, so callers cannot tell them apart
      // from a missing file.
      return -1;
   }
}
