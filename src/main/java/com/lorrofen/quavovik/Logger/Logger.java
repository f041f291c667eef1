/*
 * Turns each entry into text with its toString and hands it to the file handler. release drops the
 * handler, so it belongs after the last writeLog.
 */
package com.lorrofen.quavovik.Logger;

import android.util.Log;

import com.lorrofen.quavovik.LogFileHandler;

public class Logger {


    private LogFileHandler mHandler;

    public Logger (LogFileHandler paramHandler){
        mHandler = paramHandler;
    }


    public void writeLog(MSLog paramLog) {
        Log.i("Logger", "writer Log");
        mHandler.writeLog(paramLog.toString());
    }

    public void release() {
        Log.i("Logger", "release");
        mHandler = null;
    }

}
