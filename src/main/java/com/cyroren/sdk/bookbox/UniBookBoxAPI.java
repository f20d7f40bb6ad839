/*
 * A uni-app module that forwards JavaScript calls to the BookBoxAPI singleton and sends listener
 * results back through one stored JavaScript callback.
 */
package com.cyroren.sdk.bookbox;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

// 注意：个方法名称唯一，不能更名、删除、混淆 可以新增方法
public class UniBookBoxAPI extends UniModule {

	/**
	 * Holds the callback from the most recent call that took one. Every board and lock result is
	 * sent to it, including results of calls that passed no callback.
	 */
	private UniJSCallback callback = null;

	
	
	public UniBookBoxAPI() {

		// Field initializers run before this body, so listener is already set when registered.
		BookBoxAPI.getInstance().register(listener);
		
	}
	
	
	@UniJSMethod(uiThread = true)
	public void queryBoardInfo() {
		BookBoxAPI.getInstance().queryBoardInfo();
	}
	
	@UniJSMethod(uiThread = true)
	public void queryAllLockStatus() {
		BookBoxAPI.getInstance().queryAllLockStatus();
	}
	
	@UniJSMethod(uiThread = true)
	public void openAllLock() {
		BookBoxAPI.getInstance().openAllLock();
	}


	@UniJSMethod(uiThread = true)
	public void queryLockStatus(int pos, UniJSCallback uniJSCallback) {
		callback = uniJSCallback;
		BookBoxAPI.getInstance().queryLockStatus(pos);
	}

	
	@UniJSMethod(uiThread = true)
	public void openLock(int pos, UniJSCallback uniJSCallback) {
		callback = uniJSCallback;
		BookBoxAPI.getInstance().openLock(pos);
	}
	
	@UniJSMethod(uiThread = true)
	public void getWifiMac(UniJSCallback uniJSCallback) {
		callback = uniJSCallback;
		// Answered at once rather than through the listener; the mac value is null when no wlan0
		// address was found.
		String mac=Utils.getWifiMacAddress();
		Log.i("bookbox","获取mac地址:"+mac);
        JSONObject data = new JSONObject();
        data.put("mac", mac);
        callback.invoke(data);
	}
	
	@UniJSMethod(uiThread = true)
	public String getVersion() {
		  return "v1.7"; 
	}

	private BookBoxListener listener = new BookBoxListener() {

		@Override
		public void onBoardData(String board) {
            // Results that arrive before any callback was stored are discarded.
            if (callback == null) {
				
				return ;
			}
			JSONObject data = new JSONObject();
			data.put("board", board);
			callback.invoke(data);
		}

		@Override
		public void onLockStatus(int pos, boolean opened) {
			if (callback == null) {
				
				return ;
			}
			
			JSONObject data = new JSONObject();
			data.put("pos", pos);
			data.put("isOpen", opened);
			callback.invoke(data);
		}



	};
	
}
