/*
 * Logs JVM heap figures on demand or every ten seconds from a Timer, and requests garbage
 * collection when free heap falls to 1 MB or less. startTimerCheckMemory first stops any running
 * check, so one timer and one task run at a time.
 */
package com.pingan.pavideo.main.utils;

import com.pingan.paphone.utils.LogM;

import java.util.Timer;
import java.util.TimerTask;

public class MemoryUtils {
	
	private static final String TAG = "MemoryUtils";
	
	/**
	 * Max and total are logged in megabytes by integer division and free in kilobytes, so
	 * 3,500,000 free bytes shows as 3417kb.
	 */
	public static void printAppMemory() {
		long max = Runtime.getRuntime().maxMemory(); // 虚拟机试图使用的最大内存量
		max = max / 1024 / 1024;
		long total = Runtime.getRuntime().totalMemory(); // 已分配的空间
		total = total / 1024 / 1024;
		long free = Runtime.getRuntime().freeMemory(); // 内存剩余空间
		free = free / 1024;
		LogM.d(TAG, "MemoryUtils---> maxMemory=" + max + "M,totalMemory="
				+ total + "M,freeMemory=" + free + "kb");
	}
	
	private static Timer timeCheckMemory;
    private static TimerTaskCheckMemory taskCheckMemory;
    
    public static void startTimerCheckMemory() {
    	LogM.d(TAG, "startTimerRefresh--开始内存检测");
        // A cancelled Timer or TimerTask cannot be scheduled again, so stop discards both and new
        // ones are created below.
        stopTimerCheckMemory();
        if (null == timeCheckMemory)
        	timeCheckMemory = new Timer();
        if(null == taskCheckMemory)
        	taskCheckMemory = new TimerTaskCheckMemory();
        // First run after 10 ms, then every 10000 ms at a fixed rate.
        timeCheckMemory.scheduleAtFixedRate(taskCheckMemory, 10, 10000);
    }
    
    private static class TimerTaskCheckMemory extends TimerTask{
        @Override
        public void run() {
        	long max = Runtime.getRuntime().maxMemory(); // 虚拟机试图使用的最大内存量
    		max = max / 1024 / 1024;
    		long total = Runtime.getRuntime().totalMemory(); // 已分配的空间
    		total = total / 1024 / 1024;
    		long free = Runtime.getRuntime().freeMemory(); // 内存剩余空间
    		free = free / 1024;
    		
    		LogM.i(TAG, "MemoryUtils---> maxMemory=" + max + "M,totalMemory="
    				+ total + "M,freeMemory=" + free + "kb");
    		
    		//内存低于1M
    		if(free<=1*1024){
    			// free is in kilobytes here, so this fires at 1024 KB or less; System.gc only
    			// requests a collection.
    			LogM.e(TAG, "内存不足1M，主动释放内存。");
    			System.gc();
    		}
        }
    }
    
    public static void stopTimerCheckMemory() {
    	LogM.d(TAG, "stopTimerRefresh--停止内存检测");
        if (timeCheckMemory != null) {
        	timeCheckMemory.cancel();
        	timeCheckMemory = null;
        }
        if (taskCheckMemory != null) {
        	taskCheckMemory.cancel();
        	taskCheckMemory = null;
        }
    }
}
