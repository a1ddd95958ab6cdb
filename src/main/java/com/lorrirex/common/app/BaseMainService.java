/*
 * Base for the app's main service: receivers it registers are limited to the application's
 * broadcast permission, and its destruction always disposes the database, stops the logger and
 * kills the process, with hooks run before and after the platform's onDestroy.
 */
package com.lorrirex.common.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import com.lorrirex.common.log.Logger;

public abstract class BaseMainService extends Service {
	
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(receiver, filter, ((BaseApplication)getApplication()).getBroadcastPermission(), null);
    }
    
    public void onBeforeDestroy() {};
    public void onAfterDestory() {};
    
    @Override
    public final void onDestroy() {
        onBeforeDestroy();
        
        super.onDestroy();
        onAfterDestory();
        
        ((BaseApplication)getApplication()).disposeDatabase();
        Logger.stop();
        Process.killProcess(Process.myPid());
    }
	
}
