/*
 * Sends one multipart/form-data POST on the thread that runs it and reports the outcome through
 * the listeners in HttpRequest.HttpParams. run calls doFileUpload, which writes the form fields
 * from params and, when dataParams is set, a file part, then reads the reply line by line. A 200
 * reply goes to listener as one string. Any other status, and the exceptions caught in run, go to
 * errListener. The connection is kept in mConn so run can disconnect it whatever happened.
 */
package com.lorrofen.ecarelink.http;

import android.util.Log;

import com.lorrofen.ecarelink.utilities.Ultilities;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class HttpConnectionClient implements Runnable {
    public HttpRequest.HttpParams mParams;
    private HttpURLConnection mConn;
    /**
     * Shared by the Content-Type header and every delimiter line, so all of them must use this
     * same value.
     */
    protected static final String BOUNDARY =  "*****"; 
    protected static final String LINEEND = "\r\n";
    protected static final String TWOHYPHENS = "--";

    public HttpConnectionClient(HttpRequest.HttpParams params) {
        mParams = params;
    }
    
    public void run() {
        try {
            doFileUpload();
        } catch (KeyManagementException e) {
            mParams.errListener.onError(new HttpError(e.getMessage()));
            e.printStackTrace();
        } catch (CertificateException e) {
            mParams.errListener.onError(new HttpError(e.getMessage()));
            e.printStackTrace();
        } catch (KeyStoreException e) {
            mParams.errListener.onError(new HttpError(e.getMessage()));
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            mParams.errListener.onError(new HttpError(e.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            mParams.errListener.onError(new HttpError(e.getMessage()));
            e.printStackTrace();
        } finally {
            // closes the connection's streams too, also after a failed write or read
            if (mConn != null) {
                mConn.disconnect();
            }
        }
    }

    private void doFileUpload() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Caps each copy chunk at 1 MiB.
        int maxBufferSize = 1 * 1024 * 1024;
        URL url = new URL(mParams.url);
        
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        mConn = conn;
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    
        // Opening delimiter written ahead of the encoded form fields.
        dos.write((TWOHYPHENS+BOUNDARY+LINEEND).getBytes());
        
        // encode param
        dos.write((Ultilities.encodePostBody(mParams.params,
                BOUNDARY) + LINEEND).getBytes());
        
        // post file binary
        if (mParams.dataParams != null){
            // File part: field name "file", the filename taken from dataParams, then a blank line
            // before the raw bytes.
            String fileName = mParams.dataParams.getString("fileName");
            byte[] bytes = mParams.dataParams.getByteArray("data");
            InputStream is = new ByteArrayInputStream(bytes);
            dos.writeBytes(TWOHYPHENS + BOUNDARY + LINEEND);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
                    + fileName + "\"" + LINEEND);
            dos.writeBytes(LINEEND);

            // For a ByteArrayInputStream, available() is the number of bytes left, so 2.5 MiB goes
            // out as chunks of 1, 1 and 0.5 MiB. Once nothing remains, the read length is 0, read
            // returns 0 and the loop stops; an empty array writes no bytes.
            int bytesAvailable = is.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            
            // read file and write it into form...
            int bytesRead = 0;
            bytesRead = is.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bufferSize = Math.min(is.available(), maxBufferSize);
                bytesRead = is.read(buffer, 0, bufferSize);
            }
                
            //close the stream
            is.close();
        }
        dos.writeBytes(LINEEND);
        // Delimiter with trailing hyphens closes the multipart body.
        dos.writeBytes(TWOHYPHENS + BOUNDARY + TWOHYPHENS + LINEEND);
        
        // close streams
        Log.e("DEbug", "File is writeen");
        
        dos.flush();
        dos.close();
        
        // Only 200 counts as success; other 2xx codes such as 201 go to errListener with the code
        // appended.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            DataInputStream inStream = new DataInputStream(conn.getInputStream());
            
            String str;
            StringBuffer strbuf = new StringBuffer();
            
            // readLine drops line terminators, so a two-line reply "a" and "b" reaches onResponse
            // as "ab".
            while ((str = inStream.readLine()) != null) {
                Log.e("Debug", "Server Response " + str);
                strbuf.append(str);
            }
            
            inStream.close();
            mParams.listener.onResponse(strbuf.toString());
        }
        else {
            mParams.errListener.onError(new HttpError("Response Error" + conn.getResponseCode()));
        }
    }
}
