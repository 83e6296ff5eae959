// Stand-in for the system's job queue: keeps the work that JobIntentService.enqueueWork hands to
// the JobScheduler (Robolectric's own shadow drops it), so that tests can run it.
package com.belrato.hd.gold;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<JobInfo> jobs = new ArrayList<>();
    private static final List<Intent> work = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        jobs.add(job);
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }

    /** Removes and returns the work queued for the service. */
    public static List<Intent> take(Class<?> service) {
        List<Intent> taken = new ArrayList<>();
        Iterator<JobInfo> job = jobs.iterator();
        Iterator<Intent> intent = work.iterator();
        while (job.hasNext()) {
            Intent next = intent.next();
            if (job.next().getService().getClassName().equals(service.getName())) {
                taken.add(next);
                job.remove();
                intent.remove();
            }
        }
        return taken;
    }

    /** Runs the push work queued for NotificationScheduler, each item on a new service, as its job would. */
    public static void runPushWork() {
        for (Intent item : take(NotificationScheduler.class)) {
            ServiceController<NotificationScheduler> scheduler = Robolectric.buildService(NotificationScheduler.class).create();
            scheduler.get().onHandleWork(item);
            scheduler.destroy();
        }
    }

    @Resetter
    public static void reset() {
        jobs.clear();
        work.clear();
    }
}
