package com.icbc.sm2;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class KeyStore {

	/**
	 * Both save methods overwrite the fixed file in the working directory on each call.
	 */
	public void savePubKey(String key) throws FileNotFoundException {
		saveKey("yourname_sm.pub",key);
	}
	public void savePriKey(String key) throws FileNotFoundException {
		saveKey("yourname_sm.pri",key);
	}
	
	/**
	 * Line breaks are dropped, so a key split over several lines is read back as one string; an IO
	 * error returns whatever was read so far.
	 */
	public String readKey(String keyPath) throws FileNotFoundException{
		String keyStr="";
		BufferedReader br=new BufferedReader(new FileReader(keyPath));
		try{
			String line=null;
			while((line=br.readLine()) != null){
				keyStr+=line;
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return keyStr;
	}
	
	private void saveKey(String keyPath,String key) throws FileNotFoundException{
		// Opening truncates any existing file, so a failed write below leaves an empty or partial
		// key file; the failure is thrown so the caller does not take the key as saved.
		OutputStream os=new FileOutputStream(keyPath);
		try {
			os.write(key.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new Error("save key failed: " + keyPath, e);
		}finally{
			try {
				os.flush();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
