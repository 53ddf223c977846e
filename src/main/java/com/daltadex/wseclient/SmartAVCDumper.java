/*
 * Dumps byte data to .h264 files in a mediacodec directory on external storage. Calls run in this
 * order: init, then openFile, then writeFile for each chunk, then closeFile or release. init
 * creates the directory, sets the policy and deletes earlier files with the same tag. Under the
 * all-in-one policy, one timestamped file takes every write; under the ten-minute policy,
 * writeFile rotates files by timestamp and keeps the latest two.
 */
package com.daltadex.wseclient;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Queue;

public class SmartAVCDumper{
	
	private final String TAG = "SmartAVCDumper";
	
	private String DIR = null;
	
	private FileOutputStream mFOS = null;
	
	/**
	 * Cleared when the directory or a file cannot be created and never set back to true, so
	 * openFile, writeFile and closeFile return -1 from then on.
	 */
	private boolean mFileReady = true;
	
	private String midTag = null;

	private int mThePolicy = POLICY_ALL_IN_ONE;
		
	public static final int POLICY_ALL_IN_ONE = 1;
	public static final int POLICY_LAST_TEN_MINUTES = 2;
	public static final int POLICY_LAST_GOP = 3;
	
	/**
	 * Paths of the ten-minute policy's files in creation order. openFile creates this queue, so
	 * openFile must run before that policy's first write.
	 */
	private Queue<File> mFileChain_p2 = null;
	
	/**
	 * Timestamp of the write that opened the current ten-minute file.
	 */
	private long mStartTS_p2 = 0;
	
	public SmartAVCDumper(String tag){
		midTag = tag;
	}
		
	public int init(int policy ) throws IOException{
		DIR = Environment.getExternalStorageDirectory().getPath() + "/mediacodec/";
		File dir = new File(DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			mFileReady = false;
			return -1;
		}
		mThePolicy = policy;

		cleanDir(DIR);
			
		return 0;
	}

	/**
	 * Deletes only plain files whose names start with midTag and end in .h264; subdirectories and
	 * all other files are left alone.
	 */
	private void cleanDir(String filepath) throws IOException{
		File f = new File(filepath);
		if (!f.exists()) {
	
		} 
		else{
			if (f.isDirectory()) {
	 			File [] delFile = f.listFiles();
	 			int len = f.listFiles().length;
	 			if(len > 0){
	 				for (int j=0;j<len;j++) {
	 					if (delFile[j].isDirectory())
	 					{
	 						continue;
	 					}
	 					String filename = delFile[j].getName();
	 					if (filename.startsWith(midTag)&&filename.endsWith(".h264")){
	 						WseLog.d(TAG,"cleanDir, "+delFile[j].getPath());
	 						delFile[j].delete();
	 					}
	 				}
	 			}
			}	
		}		
	}
	
	@SuppressLint("SimpleDateFormat")
	public int openFile(){
		if(!mFileReady){
			return -1;
		}
		// Opens the file only once; repeat calls while it is open change nothing and still return
		// 0.
		if(mThePolicy == POLICY_ALL_IN_ONE){
			if(mFOS != null){
				//do nothing, all has been done
			}
			else{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				Date curDate = new Date(System.currentTimeMillis());  
				String date = formatter.format(curDate);			
				
				File filePath = new File(DIR, midTag+"_all_"+date+".h264");
				WseLog.d(TAG, "openFile(POLICY_LAST_TEN_MINUTES), new file is "+filePath.getAbsolutePath());	
				try {			
					mFOS = new FileOutputStream(filePath, false);		
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					mFileReady = false;
					return -1;
				}
			}			
		}
		else if(mThePolicy == POLICY_LAST_TEN_MINUTES){
			if(mFileChain_p2 == null){
				mFileChain_p2 = new LinkedList<File>();
			}
		}
		WseLog.i(TAG,"createFile, policy="+mThePolicy);	
		return 0;
	}
	
	public int writeFile(byte[] bytes, int len, long timestamp, int flag){
		
		int ret = 0;
		if(!mFileReady){
			return -1;
		}
		// POLICY_LAST_GOP and any other policy fall to the default branch and return -1 without
		// writing.
		switch(mThePolicy){
		case POLICY_ALL_IN_ONE:
			if(mFOS == null){
				ret = -1;
			}
			else{
				try {
					// An IOException is only printed, so a failed write still returns 0.
					mFOS.write(bytes, 0, len);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}			
			break;
		case POLICY_LAST_TEN_MINUTES:
			// A new file starts on the first write, when no file is open, or once timestamp is at
			// least 600000 past the file's start timestamp. Example: start 1000 rotates at 601000.
			if(mFOS == null || timestamp >= (mStartTS_p2+600*1000)){
				if(mFOS != null){
					try {
						mFOS.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					mFOS = null;
				}
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				Date curDate = new Date(System.currentTimeMillis());  
				String date = formatter.format(curDate);			
				
				File filePath = new File(DIR, midTag+"_last10min_"+date+".h264");
				WseLog.d(TAG, "writeFile(POLICY_LAST_TEN_MINUTES), get the moment, new file is "+filePath.getAbsolutePath());	
				try {			
					mFOS = new FileOutputStream(filePath, false);			
				} catch (FileNotFoundException e) {
					e.printStackTrace();	
					mFileReady = false;
				}
				mFileChain_p2.add(filePath);
				int ch_size = mFileChain_p2.size();
				// Adding a third path removes and deletes the oldest, so at most two files remain:
				// with [A, B] queued, adding C deletes A and leaves [B, C].
				if(ch_size == 3){
					File f = mFileChain_p2.poll();
					if (f.exists()) {
						WseLog.d(TAG, "writeFile(POLICY_LAST_TEN_MINUTES) delete the old file");
						f.delete();
					} 
				}
				mStartTS_p2 = timestamp;
			}
		
			if(mFOS != null){
				try {
					mFOS.write(bytes, 0, len);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
			break;
		default:
			ret = -1;
			break;
		}
		
		return ret;
	}
	
	public int closeFile(){
		if(!mFileReady){
			return -1;
		}
		// Only the all-in-one file is closed here; a ten-minute file stays open until release.
		if(mThePolicy == POLICY_ALL_IN_ONE){
			if(mFOS != null){
				try {
					mFOS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mFOS = null;
			}
		}
		WseLog.i(TAG,"closeFile");
		return 0;
	}
	
	/**
	 * Closes whatever file is open under either file policy and drops the chain; the files on disk
	 * are kept.
	 */
	public void release(){
		closeFile();
				
		if(mThePolicy == POLICY_LAST_TEN_MINUTES){
			if(mFOS != null){
				try {
					mFOS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mFOS = null;
			}
			if(mFileChain_p2 != null){
				mFileChain_p2.clear();
				mFileChain_p2 = null;
			}
		}
	}
}
