/*
 * Worker thread that submits the log files created within a requested day range and reports to a
 * LogSubmitObserver. run first moves the log still being written into the completed folder when
 * the range touches today, then selects completed files whose eight-character date prefix falls in
 * range. doUpload posts each selected file with a salted MD5 checksum through MessageSender, one
 * second apart, and then calls onCompleted; the response listeners only log. Both onCompleted
 * paths end with release, so the context and observer are not kept after the run.
 */
package com.lorrofen.ecarelink.log_new;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorrofen.ecarelink.messager.MessageGenerator;
import com.lorrofen.ecarelink.messager.MessageGeneratorHttp;
import com.lorrofen.ecarelink.messager.MessageSender;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Constants;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.quavovik.LogFileHandler;
import com.lorrofen.quavovik.LogProfile;
import com.lorrofen.quavovik.Logger.MSLog;
import com.lorrofen.quavovik.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogSubmitManager extends Thread {
    private Context mContext;
    private LogFileHandler mHandler;
    private LogSubmitObserver mObserver;
    /**
     * mOtaDt is only echoed to the observer and sent as requestDt; mStartDt and mEndDt bound the
     * file days, and a null end means the start day alone.
     */
    private Date mStartDt, mEndDt, mOtaDt;
    private ArrayList<File> mSubmitFiles;
    private Command.Commands mCommand;

    public LogSubmitManager(LogSubmitObserver observer, Context context, Command.Commands command, Date otaDt, Date startDt, Date endDt) {
        this.mObserver = observer;
        this.mContext = context;
        this.mCommand = command;
        this.mHandler = LoggerManager.getFileHandler();
        this.mStartDt = startDt;
        this.mEndDt = endDt;
        this.mOtaDt = otaDt;
    }

    @Override
    public void run() {
        // A missing start date fails at once through onFail, and release is not called on this
        // path.
        if (this.mStartDt == null) {
            this.mObserver.onFail(mOtaDt, mStartDt, mEndDt, "Invalid Start Date time", mCommand);
            return;
        }

        this.mSubmitFiles = new ArrayList<>();

        boolean includeWritingLog = false; // this log file is being written, we move it to completed folder before start submitting

        // Compares calendar days through MSLog.df, the same format used to parse file names; if
        // the start or end day is today, the file still being written is moved to the completed
        // folder so it can be selected below.
        if (MSLog.df.format(mStartDt).equalsIgnoreCase(MSLog.df.format(new Date())))
            includeWritingLog = true;

        if (mEndDt != null && MSLog.df.format(mEndDt).equalsIgnoreCase(MSLog.df.format(new Date())) && !includeWritingLog)
            includeWritingLog = true;

        // writing log is included, so move it to completed folder
        if (includeWritingLog) {
            File sFile = this.mHandler.getLogFile();
            Date dt = this.mHandler.getLogFileCreationDt(sFile);

            // A log whose creation date cannot be read stays where it is; a failed move is only
            // logged and the run continues with the files already completed.
            if (dt != null) {
                try {
                    this.mHandler.moveLogToCompletedFolder(dt);
                } catch (Exception e) {
                    Ultilities.Log("Submit Log", "move log to completed folder fail");
                }
            }
        }

        /* get log files from completed folder;
         * files are named by date of log file creation, formatted by 'yyyyMMdd'
           Ex: 20160210_12346987464.txt, 20160212_1234097498.txt
         */
        String[] l = this.mHandler.getBufferLogFileList();
        LogProfile lp = LoggerManager.getProfile();
        String compDir = lp.getLogCompletedDir();


        // filter files in date dimension
        if (l != null) {
            for (String s : l) {
                try {
                    // The first eight characters of each name are parsed as its day, e.g.
                    // 20160210_12346987464.txt gives 10 Feb 2016; names that fail to parse are
                    // skipped.
                    Date fileDt = MSLog.df.parse(s.substring(0, 8));

                    // With no end date only files whose parsed day equals mStartDt exactly are
                    // kept, so mStartDt must lie at the start of its day to match; otherwise the
                    // range is inclusive, e.g. start 20160210 and end 20160212 keep the 10th, 11th
                    // and 12th.
                    if (this.mEndDt == null) {
                        if (fileDt.getTime() == this.mStartDt.getTime()) {
                            this.mSubmitFiles.add(new File(mContext.getFilesDir() + File.separator + compDir, s));
                        }
                    } else {
                        if (fileDt.getTime() >= this.mStartDt.getTime() && fileDt.getTime() <= this.mEndDt.getTime()) {
                            this.mSubmitFiles.add(new File(mContext.getFilesDir() + File.separator + compDir, s));
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty selection still counts as success: the observer gets onCompleted and references
        // are released.
        if (this.mSubmitFiles == null || this.mSubmitFiles.size() == 0) {
            this.mObserver.onCompleted(mOtaDt, mStartDt, mEndDt, mCommand);
            release();
        } else {
            this.doUpload();
        }
    }

    private void doUpload() {
        // On a released instance the guard fails, nothing is sent, and onCompleted is skipped too
        // because mObserver is null.
        if (this.mContext != null && this.mHandler != null && this.mSubmitFiles != null && this.mSubmitFiles.size() > 0) {
            Profile profile = Profile.getInstance(mContext);
            String url = profile.getServiceAddress();
            // The address is copied into url before Profile.lostInstance is called; later code
            // uses only url.
            Profile.lostInstance();

            // upload files one by one
            for (final File f : this.mSubmitFiles) {

                MessageGenerator mg = new MessageGeneratorHttp();

                // The checksum is the MD5 hex of the file's own MD5 hex joined with the fixed
                // suffix, both lowercase 32-character strings.
                String md5 = calculateMD5(f);
                md5 = md5(md5 + "eCareLinkiOS");

                Bundle b = new Bundle();
                b.putInt("commands_index", Command.Commands.LOG_REQUEST.ordinal());
                b.putString("checksum", md5);
                b.putString("requestDt", Constants.SDTF.format(mOtaDt));

                Date dt = this.mHandler.getLogFileCreationDt(f);
                // Files whose creation date cannot be determined are not submitted, and no pause
                // follows them.
                if (dt != null) {
                    b.putString("logDt", Constants.SDTF.format(dt));
                    b.putString("msg", "log submit");

                    JSONObject jObj = mg.getJSONContent(b, mContext);
                    Map<String, String> params = new HashMap<>();
                    Log.e("test",jObj.toString());
                    params.put("param", jObj.toString());

                    MessageSender sender = MessageSender.getInstance(mContext);

                    // requestPost gets the file and the 'param' JSON; its listeners only log the
                    // response body or error, so the outcome never reaches the observer.
                    sender.requestPost(url, new Response.Listener<NetworkResponse>() {
                                @Override
                                public void onResponse(NetworkResponse response) {
                                    String r = new String(response.data);
                                    Log.i("log submit res", r);

                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {

                                    if (volleyError == null) {
                                        Log.e("log submit res", "unknown");
                                    } else {
                                        Log.e("log submit res", String.valueOf(volleyError.getMessage()));
                                    }
                                }
                            },
                            params, f);

                    try {
                        // Spaces successive posts by Constants.ONE_SECOND; the sleep blocks only
                        // this worker thread.
                        Thread.sleep(Constants.ONE_SECOND);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reported once the loop ends, whatever the individual responses were.
        if (mObserver != null) {
            mObserver.onCompleted(mOtaDt, mStartDt, mEndDt, mCommand);
        }

        release();

    }

    /**
     * Streams the file through MD5 in 8192-byte chunks; returns null if MD5 is unavailable or the
     * file cannot be opened, and wraps read errors in a RuntimeException after the finally block
     * closes the stream.
     */
    public String calculateMD5(File updateFile) {

        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            Log.e("Log handler", "Exception while getting digest", e1);
            return null;
        }


        InputStream is;

        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e("Log handler", "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;

        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            // Signum 1 keeps the digest positive; toString(16) drops leading zeros, so a 30-digit
            // result gets two '0's prepended to restore 32 characters.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);

            // Fill to 32 chars
            return String.format("%32s", output).replace(' ', '0');
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                Log.e("Log handler", "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex, or an
     * empty string if MD5 is unavailable.
     */
    public String md5(String s) {
        String ret = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // Each byte becomes two hex digits: 0x05 gives "05" through the zero-prefix branch,
            // 0xAB gives "ab".
            for (int i = 0; i < messageDigest.length; i++)
                if ((messageDigest[i] & 0xFF) <= 0x0F)
                    hexString.append("0" + Integer.toHexString((0xFF & messageDigest[i])));
                else
                    hexString.append(Integer.toHexString(0xFF & messageDigest[i]));

            ret = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Drops every reference so the thread keeps no context, handler or observer after submitting;
     * called after onCompleted on both completion paths.
     */
    public void release(){
        this.mObserver = null;
        this.mHandler = null;
        this.mContext = null;
        this.mStartDt = this.mEndDt = this.mOtaDt = null;
        if (this.mSubmitFiles != null) {
            this.mSubmitFiles.clear();
            this.mSubmitFiles = null;
        }

        this.mCommand = null;
    }

}
