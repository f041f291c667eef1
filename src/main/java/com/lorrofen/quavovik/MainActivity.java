/*
 * A test screen for the logger. Start runs a background thread that writes a numbered entry about
 * every 100 ms, and Stop ends it. File List writes the names of the active and completed logs as
 * one entry. The logger is read from LoggerManager in onCreate, so LogApplication must have built
 * the manager first.
 */
package com.lorrofen.quavovik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.lorrofen.quavovik.Logger.Logger;
import com.lorrofen.quavovik.Logger.MSArrayLog;
import com.lorrofen.quavovik.Logger.MSLog;

public class MainActivity extends AppCompatActivity {
    private Logger mLogger;
    private LogThread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mLogger = LoggerManager.getLogger();

        Button btnStart = (Button) findViewById(R.id.btnStart);
        Button btnStop = (Button) findViewById(R.id.btnStop);
        Button btnFileList = (Button) findViewById(R.id.btnFileList);


        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only one thread runs at a time; pressing Start while one runs does nothing.
                if(mThread==null){
                    mThread = new LogThread();
                    mThread.start();
                }
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(mThread!=null){
                    // Clears the flag rather than interrupting, so the thread ends after its
                    // current sleep of up to 100 ms.
                    mThread.isRun = false;
                    mThread = null;
                }
            }
        });

        btnFileList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogFileHandler handler = LoggerManager.getFileHandler();
                String[] l = handler.getLogFileList();

                if(l!=null){

                    mLogger.writeLog(new MSArrayLog("Log",l));

                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mThread!=null){
            mThread.isRun = false;
            mThread = null;
        }

        if(mLogger!=null){
            mLogger = null;
        }
    }

    private class LogThread extends Thread{
        // Set before start, so a Stop that comes before run begins still ends the loop.
        private volatile boolean isRun = true;

        @Override
        public void run() {
            int cnt = 0;
            while(isRun){
                cnt++;
                // The outer field is read on every pass, so once onDestroy nulls it, no further
                // entries are written.
                if(mLogger!=null){
                    mLogger.writeLog(new MSLog("Test","Test No :"+cnt));  // for test
                }

                try{
                    Thread.sleep(100);
                }catch (Exception e){
                    mLogger.writeLog(new MSLog("Test","Test No :"+cnt+"Exception :"+e.getMessage()));  // for test
                }
            }
        }
    }

}
