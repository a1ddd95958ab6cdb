/*
 * Serves as the app-wide base Application: it picks a broadcast permission by device type,
 * installs a default uncaught-exception handler, records the device id and starts the subclass's
 * message service when a user id is stored. It also tracks the activities that subclasses register
 * and the current one, plus user and background state. exit tears everything down in a fixed
 * order: finish activities, run the onBeforeExit hook, stop file tasks and services, then dispose
 * the database and kill the process when needed. An uncaught exception either exits at once or
 * shows a toast on a helper thread and exits after a delay.
 */
package com.lorrirex.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.widget.Toast;

import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.enums.DeviceType;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.gcm.BaseMessageService;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.mobile.MobileUtil;
import com.lorrirex.common.sql.DatabaseHelper;
import com.lorrirex.common.sql.SQLiteCreator;
import com.lorrirex.common.sql.SQLiteHelper;
import com.lorrirex.common.sql.SQLiteUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 类名: BaseApplication <br/>
 * 描述:定义基础的application类 <br/>
 */
public abstract class BaseApplication extends Application{
    
    private static final String TAG = "BaseApplication";
    
    /**
     * Passed to exit to force the process to be killed even when the main service was stopped; it
     * is matched case-insensitively.
     */
    private static final String FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD = "FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD";
    
    /**
     * Set through setCurrentActivity and cleared by finishAllActivities; volatile since exit can
     * run on the crash timer thread.
     */
    private volatile Activity mCurrentActivity = null;
    /**
     * Activities registered through addActivity; the copy-on-write set lets the finish loops and
     * other threads change it while it is being read.
     */
    private CopyOnWriteArraySet<Activity> mActivitySet = new CopyOnWriteArraySet<Activity>();
    
    private String mUserId;
    private String mUserText;
    
    private volatile boolean mIsBackground = false;
    private boolean mNeedNotificationToBack = true;
    
    /**
     * Milliseconds the crash toast stays up before exit runs.
     */
    private static final int WAIT_TIME_BEFORE_UNEXPECTED_QUIT = 2000;
    /**
     * Guarded by synchronized(this), so only the first uncaught exception shows a message and
     * schedules exit.
     */
    private boolean mShowUncaughtMessage = false;
    /**
     * Looper of the toast thread, quit by the timer thread so that thread can end.
     */
    private Looper mLooper;
    
    private String mBroadcastPermission;
    
    @Override
    public void onCreate() {
    	super.onCreate();
        // Phones get the phone permission; every other device type gets the pad permission.
        if(getDeviceType() == DeviceType.Android_Phone) {
            mBroadcastPermission = Consts.PERMISSION_PHONE_BROADCAST;
        } else {
            mBroadcastPermission = Consts.PERMISSION_PAD_BROADCAST;
        }
        
        Logger.start(this, "Application.Logger");
        
        // If the crash handling itself throws, the process still exits, with the UI-thread flag
        // when the main thread was the one that failed.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    BaseApplication.this.uncaughtException(thread, ex);
                } catch(Exception e) {
                    Logger.e(TAG, "Failed to execute 'uncaughtException'.", e);
                    BaseApplication.this.exit(thread == Looper.getMainLooper().getThread() ? FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD : null);
                }
            }
        });
        
        String strDeviceToken = MobileUtil.getDeviceId(this);
        DataManager.getInstance().setDeviceToken(strDeviceToken);
        
        // The user id checked here is the one persisted in ServiceConfig, not mUserId.
        if(getMessageServiceClass() != null && ServiceConfig.getInstance(this).getUserId() != null) {
            startService(new Intent(this, getMessageServiceClass()));
        }
    }
    
    /**
     * Receivers registered this way only get broadcasts from senders holding the permission chosen
     * in onCreate.
     */
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(receiver, filter, mBroadcastPermission, null);
    }
    
    public void onQRCodeScanned(boolean scannedByOther, int commandCode, String[] params) {}
    
    public String getBroadcastPermission() {
        return mBroadcastPermission;
    }
    
    public abstract DeviceType getDeviceType();
    
    public abstract String getName();
    
	public abstract int getIcon();
	
	/**
	 * Returns null by default, which means exit never stops a main service and so always kills the
	 * process itself.
	 */
	public Class<?> getAuthenticationClass() {
	    return null;
	}
	
	public Class<? extends BaseMainService> getMainServiceClass() {
	    return null;
	}
	
	public Class<? extends BaseMessageService> getMessageServiceClass() {
        return null;
    }
	
	public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
    
    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
    
    public void addActivity(Activity activity) {
        if(activity == null) {
            return;
        }
        
        mActivitySet.add(activity);
    }
    
    public boolean removeActivity(Activity activity) {
        if(activity == null) {
            return false;
        }
        
        return mActivitySet.remove(activity);
    }
    
    // call this method will modify mCurrentActivity to null  
    public final void finishAllActivities() {
        List<Activity> list = null;
        // Works on a copy, so removing each activity does not disturb the loop.
        synchronized (mActivitySet) {
            list = new ArrayList<Activity>(mActivitySet);
        }
        
        for(Activity activity : list) {
            removeActivity(activity);
            activity.finish();
        }
        
        mCurrentActivity = null;
    }
    
    public final void finishAllNonCurrentActivities() {
        List<Activity> list = null;
        synchronized (mActivitySet) {
            list = new ArrayList<Activity>(mActivitySet);
        }
        // A null current activity removes nothing, since addActivity never stores null.
        list.remove(mCurrentActivity);
        
        for(Activity activity : list) {
            removeActivity(activity);
            activity.finish();
        }
    }
    
    public String getUserId() {
        return mUserId;
    }
    
    public void setUserId(String userId) {
        this.mUserId = userId;
    }
    
    public String getUserText() {
        return mUserText;
    }
    
    public void setUserText(String userText) {
        this.mUserText = userText;
    }
    
    public boolean isBackground() {
        return mIsBackground;
    }
    
    public void setBackground(boolean isBackground) {
        this.mIsBackground = isBackground;
    }
    
    public boolean isNeedNotificationToBack() {
        return mNeedNotificationToBack;
    }
    
    public void setNeedNotificationToBack(boolean needNotificationToBack) {
        this.mNeedNotificationToBack = needNotificationToBack;
    }
    
    /**
     * Activities finish and onBeforeExit runs before services stop and the database is disposed;
     * failures in these first two steps are only logged.
     */
    public final <T> void exit(T parameter) {
        try {
            finishAllActivities();
        } catch(Exception e) {
            Logger.e(TAG, "Failed to finish all activities.", e);
        }
        
        try {
            onBeforeExit(parameter);
        } catch(Exception e) {
            Logger.e(TAG, "onBeforeExit error.", e);
        }
        // Unlike the two steps above, an exception here reaches the caller and skips the rest of
        // exit.
        FileManager.getInstance(this).stopAllTask();
        
        //stop message service
        Class<?> messageServiceClass = getMessageServiceClass();
        if(messageServiceClass != null && !ServiceConfig.getInstance(this).isKeepGcmService()) {
            stopService(new Intent(this, messageServiceClass));
        }
        
        // stopService returns true only when a matching service was running; that service's
        // BaseMainService.onDestroy then disposes the database and kills the process itself.
        boolean isServiceStopped = false;
        Class<?> serviceClass = getMainServiceClass();
        if(serviceClass != null) {
            isServiceStopped = stopService(new Intent(this, serviceClass));
        }
        
        // Because && binds tighter than ||, the process is killed here when the UI-thread flag was
        // passed or when no main service was stopped. Example: a background-thread crash with the
        // main service running passes null and stopService returns true, so the kill is left to
        // the service.
        if(parameter instanceof String && FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD.equalsIgnoreCase((String) parameter) ||
           !isServiceStopped) {
            disposeDatabase();
            Logger.stop();
            Process.killProcess(Process.myPid());
        }
    }
    
    public SQLiteHelper getSQLiteHelper() {
    	return DatabaseHelper.getInstance(this);
    }
    
    public void disposeDatabase() {
        // Disposal happens only below the write-ahead-logging version; on newer systems the helper
        // is left open.
        if(Build.VERSION.SDK_INT < SQLiteHelper.MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING) {
            SQLiteHelper databaseHelper = getSQLiteHelper();
            if(databaseHelper != null) {
                databaseHelper.dispose();
            }
        }
    }
    
    public abstract SQLiteCreator getSQLiteCreator();
    public abstract SQLiteUpdater getSQLiteUpdater();
    public void restoreData(Activity activity){}
    
    /**
     * Both message hooks return null by default, which makes a crash exit at once with no toast.
     */
    protected String getUncaughtMessage() { return null; }
    protected String getOutOfMemoryMessage() { return null; }
    protected <T> void onBeforeExit(T parameter) {}
    
    private void uncaughtException(Thread thread, Throwable ex) {
        Logger.e(TAG, "Thread name is : " + thread.getName(), ex);
        
        // The OutOfMemoryError check lets a dedicated message replace the general one.
        showUncaughtMessage(thread == Looper.getMainLooper().getThread(), ex instanceof OutOfMemoryError);
    }

    private void showUncaughtMessage(final boolean isUiThread, final boolean isOOM) {
        synchronized (this) {
            // Later exceptions are logged but return here, so exit is scheduled only once.
            if(mShowUncaughtMessage) {
                return;
            }
            mShowUncaughtMessage = true;
        }
        
        String tempMsg = getUncaughtMessage();
        // With no message there is nothing to show, so exit runs at once on the failing thread.
        if(tempMsg == null) {
            exit(isUiThread ? FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD : null);
            return;
        }
        
        if(isOOM) {
            String oomMsg = getOutOfMemoryMessage();
            if(oomMsg != null) {
                tempMsg = oomMsg;
            }
        }
        
        // Timer thread: after 2000 ms it quits the toast thread's looper, then exits.
        new Thread() {
            public void run() {
                try {Thread.sleep(WAIT_TIME_BEFORE_UNEXPECTED_QUIT);} catch (InterruptedException e) {}
                
                if(mLooper != null) {
                    try {mLooper.quit();} catch (Exception e) {}
                    mLooper = null;
                }
                exit(isUiThread ? FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD : null);
            }
        }.start();
        
        final String msg = tempMsg;
        // Toast needs a thread with a Looper; this worker prepares one and loops until the timer
        // quits it, so the toast can appear even when the main thread is the one that threw.
        new Thread() {
            public void run() {
                Looper.prepare();
                mLooper = Looper.myLooper();
                
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                
                Looper.loop();
            }
        }.start();
    }
}
