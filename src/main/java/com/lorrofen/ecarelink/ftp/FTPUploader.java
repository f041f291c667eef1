/*
 * Wraps an Apache Commons Net FTPClient to upload byte arrays or local files to one server
 * directory. The constructor sets up the whole session in a fixed order: connect and log in, enter
 * the target directory (creating it if needed), then switch to binary mode, so an instance can
 * upload as soon as it is built. Connection, login and I/O errors are printed rather than thrown.
 * Callers learn of a failure only through the boolean returned by the upload methods. close() ends
 * the session.
 */
package com.lorrofen.ecarelink.ftp;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.lorrofen.ecarelink.utilities.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPConnectionClosedException;

public class FTPUploader {

	public static int defaultport = Constants.FTP_PORT;
	private FTPClient ftpClient = null;

	private String hostName;
	private String userName;
	private String password;
	private String remoteDir;

	public FTPUploader(String host,int port, String user, String password,String remoteDir,boolean is_zhTimeZone) {
		this.hostName = host;
		this.userName = user;
		this.password = password;
		// A null directory becomes "" so that changeDir always receives a non-null string to
		// split.
		this.remoteDir = remoteDir==null?"":remoteDir;

		this.ftpClient = new FTPClient();

		// When the flag is set, listings are parsed with a Unix-style config and commands use GBK,
		// so names in that encoding reach the server intact.
		if (is_zhTimeZone){
			ftpClient.configure(Config());
			ftpClient.setControlEncoding("GBK");
		}

		// This must come before login(), because connect(host) uses the client's default port.
		ftpClient.setDefaultPort(port);
		login();
		changeDir(this.remoteDir);
		setFileType(FTPClient.BINARY_FILE_TYPE);

	}

	public void login() {
		try {
			ftpClient.connect(hostName);
			// A rejected login disconnects without throwing, and the method still goes on to the
			// binary-mode step and the log line.
			if (!ftpClient.login(userName, password)) {
				ftpClient.disconnect();
			}
			setFileType(FTPClient.BINARY_FILE_TYPE);

			System.out.println("连接到ftp服务器：" + hostName + " 成功..开始登录");
		} catch (FTPConnectionClosedException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
			
		}
		
		catch(NetworkOnMainThreadException nomte){
			nomte.printStackTrace();
		}

	}
	  private static FTPClientConfig Config() {   
		  
	        // A Unix system type plus a recent-date pattern, used when the client parses server
	        // directory listings.
	        FTPClientConfig conf = new FTPClientConfig(FTPClientConfig.SYST_UNIX ); 
	        conf.setRecentDateFormatStr("MM月dd日 HH:mm");  
	        return conf;   
	    } 

	/**
	 * ftp 改变目录
	 * 
	 * @param remoteDir
	 */
	public void changeDir(String remoteDir) {
		try {
			// The field is updated before the change is tried, so it holds the requested path even
			// if entering it fails.
			this.remoteDir = remoteDir;
			
			// If the full path cannot be entered, each segment is created and entered in turn from
			// the current directory: "a/b" makes and enters "a", then makes and enters "b". A
			// makeDirectory failure, such as for an existing folder, is ignored and the change is
			// still tried.
			if(!ftpClient.changeWorkingDirectory(remoteDir)){
				
				
				String[] dirs = remoteDir.split(File.separator);
				for(String dir:dirs){
					boolean mkret = ftpClient.makeDirectory(dir + File.separator);
					// The permission change is sent as a SITE command, and its reply is not
					// checked.
					ftpClient.sendSiteCommand("chmod 755 "+dir);
					boolean cwret = ftpClient.changeWorkingDirectory(dir + File.separator);
					Log.i("test", "dir: "+ dir + "MK dir :"+ mkret +"CW dir :"+ cwret);
					Log.i("pos",""+ftpClient.printWorkingDirectory());
				}
			}
			Log.i("pos",""+ftpClient.printWorkingDirectory());

		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("变更工作目录为:" + remoteDir);
	}

	public void ToParentDir() {

		try {
			ftpClient.changeToParentDirectory();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 标识当前需要传输的类型 {@link BINARY_FILE_TYPE}(二进制), {@link ASCII_FILE_TYPE} 文本
	 * 
	 * @param fileType
	 */
	public void setFileType(int fileType) {

		try {
			ftpClient.setFileType(fileType);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 上传文件到ftp服务器
	 * 
	 * @param data
	 *            要上传的数据
	 * @param newFileName
	 *            ftp服务器需要更改为的文件名
	 */

	public boolean uploadFile(byte[] data, String newFileName) {

		ByteArrayInputStream stream = null;
		// a refused store or an exception marks the upload as failed
		boolean isUpload = true;
		try {

			stream = new ByteArrayInputStream(data);
			// Returns false when the server refuses the store, and the file goes into the working
			// directory last set by changeDir.
			isUpload = ftpClient.storeFile(newFileName, stream);
			// The chmod is sent even when the store returned false, and it never changes the
			// result.
			ftpClient.sendSiteCommand("chmod 644 " + newFileName);

			
			
			Log.i(getClass().getName(), "upload success ::"+isUpload);
			
		} catch (Exception e) {
			isUpload = false;
			e.printStackTrace();
		} finally {
			// The stream is closed on every path, and a failure while closing is only printed.
			if(stream!=null){
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return isUpload;

	}
	
	/**
	 * Unlike the byte-array variant, this sends no chmod. A missing local file throws inside the
	 * try, so the method returns false.
	 */
	public boolean uploadFile(String localFilePath, String newFileName) {

		BufferedInputStream stream = null;
		// a refused store or an exception marks the upload as failed
		boolean isUpload = true;
		try {

			stream = new BufferedInputStream(
					new FileInputStream(localFilePath));
			isUpload = ftpClient.storeFile(newFileName, stream);
			
			Log.i(getClass().getName(), "upload success ::"+isUpload);
			
		} catch (Exception e) {
			isUpload = false;
			e.printStackTrace();
		} finally {
			if(stream!=null){
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return isUpload;

	}

	/**
	 * 关闭ftp连接
	 */

	public void close() {
		try {
			if (ftpClient != null) {
				ftpClient.logout();
				ftpClient.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// If logout or the first disconnect throws, disconnect is tried again here so the
				// socket is still closed.
				ftpClient.disconnect();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

}
