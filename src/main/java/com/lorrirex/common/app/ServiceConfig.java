/*
 * Keeps one process-wide set of service settings (user id, dynamic key, router address and port,
 * and whether the message service survives exit) cached in memory and backed by a private
 * SharedPreferences file. The single instance reads the file once when it is first built. Each
 * setter updates the cached field and commits the new value synchronously, so later reads come
 * from memory rather than from the file.
 */
package com.lorrirex.common.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ServiceConfig {
    
    private static final String SP_NAME = "ServiceConfig";
    
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ServiceConfig mInstance;
    
    private Context mContext;
    private String mUserId;
    private String mDynamicKey;
    private String mRouterIP;
    private int mRouterPort;
    private boolean mKeepGcmService = false;
    
    /**
     * Keys missing from the file leave the field defaults in place: null strings, port 0 and
     * false.
     */
    private ServiceConfig(Context context) {
        mContext = context;
        
        SharedPreferences serverConfig = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if(serverConfig.contains("USER_ID")) {
            mUserId = serverConfig.getString("USER_ID", null);
        }
        if(serverConfig.contains("DYNAMIC_KEY")) {
            mDynamicKey = serverConfig.getString("DYNAMIC_KEY", null);
        }
        if(serverConfig.contains("ROUTER_IP")) {
            mRouterIP = serverConfig.getString("ROUTER_IP", null);
        }
        if(serverConfig.contains("ROUTER_PORT")) {
            mRouterPort = serverConfig.getInt("ROUTER_PORT", 0);
        }
        if(serverConfig.contains("KEEP_GCM_SERVICE")) {
            mKeepGcmService = serverConfig.getBoolean("KEEP_GCM_SERVICE", false);
        }
    }
    
    public static ServiceConfig getInstance(Context context) {
        if(mInstance == null) {
        	synchronized (ServiceConfig.class) {
        		if(mInstance == null) {
        			// Keeps the application context, so the singleton never holds on to the
        			// activity or service that called it first.
        			mInstance = new ServiceConfig(context.getApplicationContext());
        		}
        	}
        }
        
        return mInstance;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
        
        SharedPreferences serverConfig = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor editor = serverConfig.edit();
        editor.putString("USER_ID", userId);
        // commit writes to disk before returning, on the calling thread.
        editor.commit();
    }

    public String getDynamicKey() {
        return mDynamicKey;
    }

    public void setDynamicKey(String dynamicKey) {
        this.mDynamicKey = dynamicKey;
        
        SharedPreferences serverConfig = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor editor = serverConfig.edit();
        editor.putString("DYNAMIC_KEY", dynamicKey);
        editor.commit();
    }

    public String getRouterIP() {
        return mRouterIP;
    }

    public void setRouterIP(String routerIP) {
        this.mRouterIP = routerIP;
        
        SharedPreferences serverConfig = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor editor = serverConfig.edit();
        editor.putString("ROUTER_IP", routerIP);
        editor.commit();
    }

    public int getRouterPort() {
        return mRouterPort;
    }

    public void setRouterPort(int routerPort) {
        this.mRouterPort = routerPort;
        
        SharedPreferences serverConfig = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor editor = serverConfig.edit();
        editor.putInt("ROUTER_PORT", routerPort);
        editor.commit();
    }

    public boolean isKeepGcmService() {
        return mKeepGcmService;
    }

    /**
     * Read by BaseApplication.exit: when true, the message service is left running.
     */
    public void setKeepGcmService(boolean keepGcmService) {
        mKeepGcmService = keepGcmService;
        
        SharedPreferences serverConfig = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor editor = serverConfig.edit();
        editor.putBoolean("KEEP_GCM_SERVICE", keepGcmService);
        editor.commit();
    }

    /**
     * Only the stored file is emptied; the cached fields keep their values, so getters return the
     * old settings until a new process builds a new instance.
     */
    public void clear() {
        SharedPreferences serverConfig = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor editor = serverConfig.edit();
        editor.clear();
        editor.commit();
    }
}
