/*
 * Sends log messages at levels I, D, W and E to Android's console log, to a text file, or to both,
 * picked by a mode flag that is read on every call. Warning and error calls put the caller's file,
 * line and method, taken from the stack, in front of the message. File output is queued as a
 * Message to a Handler, which appends each entry to puzzle.log in a "puzzle" directory on external
 * storage or in the app cache. init must run before file mode is used, because it sets the Context
 * and creates that Handler.
 */
package com.dravorio.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * @class Logger
 * @classdesc 日志工具类。将日志输出到控制台和/或日志文件
 */
public class Logger
{
    private final static String TAG = "puzzle";
    private static Context mContext;
    /**
     * This shared SimpleDateFormat is used only inside the synchronized log method, so it is never
     * formatting on two threads at once.
     */
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.CHINA);

    /* 输出日志的方式 */
    private static final int PRINT_CONSOLE = 0x01;
    private static final int PRINT_FILE = 0x02;
    private static final int PRINT_BOTH = PRINT_CONSOLE + PRINT_FILE;

    private static int PRINT_TYPE = PRINT_CONSOLE;

    /**
     * Takes the raw mode value: 1 is console, 2 is file and 3 is both. Any other value reaches the
     * default case in log, which writes nothing.
     */
    public static void setLogMode(int printType) {
        PRINT_TYPE = printType;
    }

    public static int getLogMode() {
        return PRINT_TYPE;
    }

    /**
     * 打印日志
     *
     * @param msg 消息
     */
    public static final void i(String msg)
    {
        i(TAG, msg);
    }

    /**
     * 打印日志
     *
     * @param tag 类名
     * @param msg 消息
     */
    public static final void i(String tag, String msg)
    {
        log('I', tag, msg);
    }

    /**
     * 打印日志
     *
     * @param msg 消息
     */
    public static final void d(String msg)
    {
        d(TAG, msg);
    }

    /**
     * 打印日志
     *
     * @param tag 类名
     * @param msg 消息
     */
    public static final void d(String tag, String msg)
    {
        log('D', tag, msg);
    }

    /**
     * 打印日志
     *
     * @param msg 消息
     */
    public static final void w(String msg)
    {
        log('W', TAG, getFileLineMethod() + msg);
    }

    /**
     * 打印日志
     *
     * @param tag 类名
     * @param msg 消息
     */
    public static final void w(String tag, String msg)
    {
        msg = getFileLineMethod() + msg;
        log('W', tag, msg);
    }

    /**
     * 打印日志
     *
     * @param msg 消息
     */
    public static final void e(String msg)
    {
        log('E', TAG, getFileLineMethod() + msg);
    }

    /**
     * 打印日志
     *
     * @param tag 类名
     * @param msg 消息
     */
    public static final void e(String tag, String msg)
    {
        msg = getFileLineMethod() + msg;
        log('E', tag, msg);
    }

    /**
     * Synchronized on the class, so the mode check, the timestamp formatting and the queueing
     * happen for one message at a time. The file entry is stamped here, on the calling thread, so
     * its time is when the call was made, not when the Handler writes it. An entry looks like
     * "<time>: E/puzzle: [SDK: A.java | 12 | run]boom".
     */
    private static synchronized void log(char type, String tag, String msg)
    {
        switch (PRINT_TYPE) {
            case PRINT_CONSOLE:
                printConsole(type, tag, msg);
                break;
            case PRINT_FILE:
                printFile(TIME_FORMAT.format(System.currentTimeMillis()) + ": " +
                        type + "/" + tag + ": " + msg);
                break;
            case PRINT_BOTH:
                printConsole(type, tag, msg);
                printFile(TIME_FORMAT.format(System.currentTimeMillis()) + ": " +
                        type + "/" + tag + ": " + msg);
                break;
            default:
                break;
        }
    }

    private static void printConsole(char type, String tag, String msg)
    {
        switch (type)
        {
            case 'V':
                Log.v(tag, msg);

            case 'I':
                Log.i(tag, msg);
                break;

            case 'D':
                Log.d(tag, msg);
                break;

            case 'W':
                Log.w(tag, msg);
                break;

            case 'E':
                Log.e(tag, msg);
                break;

            default:
                Log.v(tag, msg);
                break;
        }
    }

    /**
     * Needs logHandler, which only init creates. The string goes across as Message.obj, and
     * handleMessage casts it back to String.
     */
    private static void printFile(String msg) {
        Message newMsg = logHandler.obtainMessage();
        newMsg.obj = msg;
        logHandler.sendMessage(newMsg);
    }

    /** 检测 ExternalStorage 是否已挂载 */
    public static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static File getLogFile() {
        return new File(getExternalRootDir(), "puzzle.log");
    }

    /**
     * mContext must already be set, because both the permission check and the cache fallback use
     * it. External storage is chosen only when it is mounted and WRITE_EXTERNAL_STORAGE is
     * granted; otherwise the app's cache directory is used. The mkdirs result is not checked, so a
     * failure shows up later, when the file is created.
     */
    private static File getExternalRootDir() {
        File result;
        if (hasExternalStorage() &&
                ContextCompat.checkSelfPermission(
                        mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            result = new File(Environment.getExternalStorageDirectory(),
                    "puzzle");
        } else {
            result = new File(mContext.getCacheDir(), "puzzle");
        }
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    /**
     * 获取日志输出地点
     * @return 日志输出地点
     */
    private static String getFileLineMethod()
    {
        // Frame 0 is this method, 1 is w or e (each calls it directly), and 2 is whatever called that.
        // Adding or removing a call level shifts which frame gets reported.
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[2];
        StringBuffer toStringBuffer = new StringBuffer("[SDK: ")
                .append(traceElement.getFileName())
                .append(" | ").append(traceElement.getLineNumber())
                .append(" | ").append(traceElement.getMethodName())
                .append("]");
        return toStringBuffer.toString();
    }

    /**
     * mContext is assigned first because the FileLogHandler constructor finds the log file through
     * it. The no-argument Handler constructor binds to the calling thread's Looper, so init must
     * run on a thread that has one, and file writes then happen on that thread. Calling init again
     * replaces the handler and starts a new, empty log file.
     */
    public static void init(Context context) {
        mContext = context;
        logHandler = new FileLogHandler();
    }

    private static FileLogHandler logHandler;

    private static class FileLogHandler extends Handler {

        private FileOutputStream logOutput;
        private File logFile;

        /**
         * Deleting and recreating the file clears whatever an earlier run wrote. A failure is only
         * reported to the console, and logFile is still kept for later writes.
         */
        public FileLogHandler() {
            try {
                logFile = getLogFile();
                if (logFile.exists()) {
                    logFile.delete();
                    logFile.createNewFile();
                } else {
                    logFile.createNewFile();
                }
            } catch (IOException e) {
                Log.d(TAG, "Create puzzle.log file exception.");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                String str = (String) msg.obj + "\n";
                byte[] logData = str.getBytes("utf-8");
                FileOutputStream logOutput = this.getOutputStream();
                if (logOutput != null) {
                    logOutput.write(logData, 0, logData.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens the stream on the first write and reuses it after that. On that first open the
         * file is cleared once more before it is opened in append mode. If opening fails,
         * logOutput stays null, and the next message tries again.
         */
        FileOutputStream getOutputStream() throws FileNotFoundException {
            if (logOutput == null) {
                synchronized (FileLogHandler.class) {
                    try {
                        if (logFile.exists()) {
                            logFile.delete();
                            logFile.createNewFile();
                        } else {
                            logFile.createNewFile();
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "Create puzzle.log file exception.");
                    }
                    try {
                        Log.d(TAG, "create FileOutputStream");
                        logOutput = new FileOutputStream(logFile, true);
                    } catch (Exception e) {
                    }
                }
            }
            return this.logOutput;
        }
    }
}
