/*
 * Gets the ROM's manager from the system service named renmeno and reads its API version once;
 * ASecureRomSecurity checks that version to decide which manager calls it can make.
 */
package com.renmeno.android.lib.secureROM;

import android.content.Context;
import android.net.CommunitakeManager;

public final class RenmenoManagerHolder {
	private CommunitakeManager renmenoManager;
	private int apiVersion = 1;
		
	public RenmenoManagerHolder(Context context){
			renmenoManager = (CommunitakeManager) context.getSystemService("renmeno");
			
			try{
				apiVersion = renmenoManager.getApiVersion();
			}
			catch(NoSuchMethodError ex){
				// ROM without getApiVersion: keep version 1
			}
		}
		
		public final CommunitakeManager getManager(){
			return renmenoManager;
		}
		
		public final int getApiVersion(){
			return apiVersion;
		}
}
