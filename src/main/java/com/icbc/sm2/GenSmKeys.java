package com.icbc.sm2;

import java.io.FileNotFoundException;

/**
 * 本地密钥生成类
 *
 */
public class GenSmKeys {
	public static void main(String[] args) throws FileNotFoundException {
		SecurityManager sm=new SecurityManager();
		
		//读取配置的加密机地址
		String smMachIp=System.getProperty("sm.machine.ip");
		String smMachPort=System.getProperty("sm.machine.port");
		
		if(smMachIp==null){
			throw new Error("you should set -Dsm.machine.ip first!");
		}
		if(smMachPort==null){
			throw new Error("you should set -Dsm.machine.port first!");
		}
		
		// A non-numeric port throws NumberFormatException here, before any connection pool is
		// created.
		int port=Integer.parseInt(smMachPort);
		sm.initPool(smMachIp,port);
		try {
			Sm2 sm2=new Sm2();
			String[] keys=sm2.genKeys();
			//0:返回码/1:公钥/2:私钥
			if (!"0000".equals(keys[0])) {
				throw new Error("sm2 key generation failed, return code: " + keys[0]);
			}
		
			KeyStore ks=new KeyStore();
			// Index 1 is the public key and index 2 the private key; they are saved only after
			// return code 0000.
			ks.savePubKey(keys[1]);
			ks.savePriKey(keys[2]);
		} finally {
			// The pool is destroyed on every path, also when key generation or saving fails.
			sm.destroyPool();
		}
	}
}
