/*
 * Mirrors each message to logcat and, while a log file name is set, also appends it as a line to a
 * file in the app's external files directory. setNameLog turns file logging on, getLog returns the
 * current file's text Base64-encoded, and finalizarNameLog renames the file and turns file logging
 * off. Every file write first removes files older than ten days from that directory, and write
 * errors go to Crashlytics, not to the caller.
 */
package com.calnevan.asistentevirtual.util;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.calnevan.asistentevirtual.configuracion.AsistenteVirtual;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {
    private static String nameLog;

    public static Context getContext() {
        return AsistenteVirtual.getInstance().getApplicationContext();
    }
    /**
     * Send a TAG function() V
     */
    public static void v(String tag, String func) {
        android.util.Log.v(tag, func);
        saveLog('V', tag, func);
    }

    /**
     * Send a TAG function() D
     */
    public static void d(String tag, String func) {
        android.util.Log.d(tag, func);
        saveLog('D', tag, func);
    }

    /**
     * Send a TAG function() I
     */
    public static void i(String tag, String func) {
        android.util.Log.i(tag, func);
        saveLog('I', tag, func);
    }


    /**
     * The throwable's message is appended straight after func with no separator, and a null
     * message becomes the text "null".
     */
    public static void w(String tag, String func, Throwable throwable) {
        android.util.Log.w(tag, func, throwable);
        StringBuilder msg = new StringBuilder();
        msg.append(func).append(throwable.getMessage());
        saveLog('W', tag, msg.toString());
    }
    /**
     * Send a TAG function() W
     */
    public static void w(String tag, String func) {
        android.util.Log.w(tag, func);
        saveLog('W', tag, func);
    }

    /**
     * Send a message E
     */
    public static void e(String tag, String func) {
        android.util.Log.e(tag, func);
        saveLog('E', tag, func);
    }

    public static void setNameLog(String nameLog) {
        Log.nameLog = nameLog;
    }

    /**
     * Renames the file to "end_<millis>_<name>" so it is not reused. Once nameLog is cleared,
     * saveLog writes nothing until setNameLog is called again.
     */
    public static void finalizarNameLog() {
        if (nameLog != null) {
            File ext = getContext().getExternalFilesDir(null);
            File file = new File(ext.getAbsolutePath(), nameLog);
            File fileEnd = new File(ext.getAbsolutePath(), "end_" + System.currentTimeMillis() + "_" + nameLog);
            if (file.exists()) {
                file.renameTo(fileEnd);
            }
            nameLog = null;
        }
    }

    /**
     * Returns null when no name is set or the file does not exist yet. readLine drops the stored
     * "\r\n" endings, so lines are rejoined with "\n" before encoding.
     */
    public static String getLog() throws Exception {
        if (nameLog != null) {
            File ext = getContext().getExternalFilesDir(null);
            File file = new File(ext.getAbsolutePath(), nameLog);
            if (file.exists()) {
                FileInputStream fIn = new FileInputStream(file);
                BufferedReader myReader = new BufferedReader(
                        new InputStreamReader(fIn));
                StringBuilder log = new StringBuilder();
                String aDataRow;
                while ((aDataRow = myReader.readLine()) != null) {
                    log.append(aDataRow).append("\n");
                }
                myReader.close();
                return Base64.encodeToString(log.toString().getBytes(), Base64.NO_WRAP);
            }
        }
        return null;
    }

    private static void saveLog(char priority, String tag, String mensajePrincipal) {
        // Writing to the file needs both a log name and mounted external storage. Otherwise the
        // message only reaches logcat.
        if (nameLog != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            //creating text file
            try {
                File ext = getContext().getExternalFilesDir(null);
                // Borrar ficheros con más de 10 días
                deleteOldFiles(ext);

                File file = new File(ext.getAbsolutePath(), nameLog);
                if (!file.exists()) {
                    boolean created = file.createNewFile();
                    if (created) {
                        // This call re-enters saveLog. The file now exists, so the "Create new
                        // file" line is appended before the message that caused it.
                        i("Log", "Create new file: " + file.getAbsolutePath());
                    }
                }
                try (FileWriter fileWriter = new FileWriter(file, true);
                     BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US);
                    // A line looks like "D\t05/03/2021
                    // 14:07:09.123\tTabletService\tOnCreate()\r\n".
                    bufferedWriter.write(priority + "\t" + simpleDateFormat.format(date) + "\t" + tag + "\t" + mensajePrincipal + "\r\n");
                }

            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }

    }

    private static void deleteOldFiles(File ext) {
        long muchoTiempo = 10 * 24 * 60 * 60 * 1000; // 10 days in milliseconds (24 horas * 60 minutos * 60 segundos * 10 = 10 días)
        if (ext.isDirectory()) {
            // The active log is rewritten on each call, so its lastModified stays recent and it
            // survives this pass.
            for (File file : ext.listFiles()) {
                long diff = System.currentTimeMillis() - file.lastModified();
                if (diff > muchoTiempo) {
                    file.delete();
                }
            }
        }
    }

}
