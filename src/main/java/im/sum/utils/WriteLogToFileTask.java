/*
 * Appends a timestamped text entry to a per-account log file on external storage, running on an
 * AsyncTask background thread. doInBackground passes only the first argument to writeLogToFile,
 * whose return value reaches onPostExecute: null on success or an error message on failure.
 */
package im.sum.utils;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;

import im.sum.chat.Utils;
import im.sum.store.SUMApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WriteLogToFileTask extends AsyncTask<String, Integer, String> {

    // Вызывается из UI потока перед выполнением задачи
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // Это делается в фоновом потоке.
    // Выходной параметр будет передан методу `onPostExecute`.
    @Override
    protected String doInBackground(String ... params) {
        String inputData = params[0];

        return writeLogToFile(inputData);
    }

    // Вызывается в UI потоке после завершения метода `doInBackground`
    @Override
    protected void onPostExecute(String writeLogErrorStatus) {
        super.onPostExecute(writeLogErrorStatus);
    }

    private String writeLogToFile(String str) {

        String failed_message = null;

        try {

            File root = Environment.getExternalStorageDirectory();
            // The log folder sits under the external storage root; mkdirs creates any missing
            // parent folders, and if the folder can't be made, opening the FileWriter below throws
            // and the catch reports it.
            File dir = new File(root.getAbsolutePath() + "/SafeUM/Logs");

            dir.mkdirs();

            String outputFile = dir.getPath();

            Date dt = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            String currentDateTime = simpleDateFormat.format(dt);

            PackageInfo pInfo = SUMApplication.app().getPackageManager().
                getPackageInfo(SUMApplication.app().getPackageName(), 0);
            String version = pInfo.versionName;

            // The file name joins the current account login, the app version name and the device
            // name, and the true flag opens the file in append mode, so each call adds to earlier
            // entries instead of replacing them.
            FileWriter fw = new FileWriter(outputFile+"/"+
                SUMApplication.app().getAccountManager().getCurrentAccount().getLogin()+
                "_and_"+version+"_"+Utils.getDeviceName() + "_error.log.txt", true);
            // Each entry is the local date-time line, then the message, then a blank line that
            // separates it from the next entry.
            fw.write(currentDateTime + "\n" + str + "\n\n");
            fw.flush();
            fw.close();
        } catch (Exception e) {
            Log.d("failed to save file", "exception: " + e.toString());
            failed_message = "Writing log exception: " + e.toString();
        }
        return failed_message;
    }

}
