/*
 * Registers RepeatedAlarmScheduler with WorkManager to run every 12 hours. It first cancels all
 * work tagged with the same name, so repeated calls leave a single periodic job.
 */
package com.lorvirio.genius.manager;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class PeriodicAlarmSchedulerInitializer {

    private static final String WORK_JOB_NAME = "RepeatAlarmScheduler";


    public static void initialize(){

        // First cancel any existing scheduler
        WorkManager.getInstance().cancelAllWorkByTag(WORK_JOB_NAME);

        PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(RepeatedAlarmScheduler.class
                , 12, TimeUnit.HOURS)
                .addTag(WORK_JOB_NAME)
                .build();
        WorkManager.getInstance().enqueue(periodicRequest);
    }
}
