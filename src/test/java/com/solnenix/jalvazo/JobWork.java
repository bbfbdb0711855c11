/*
 * Each enqueue records the service class name and the work intent in a shared list, posts a drain
 * to the main looper, and still lets Robolectric's scheduler record the job. run empties the list
 * in order. For each item it builds and creates the service, calls onHandleWork by reflection and
 * destroys the service. Tests can flush work either by idling the main looper or by calling run
 * directly.
 */
package com.solnenix.jalvazo;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Test side: Robolectric's JobScheduler drops the work that JobIntentService.enqueueWork hands it.
 * This shadow (tests name it in @Config(shadows = JobWork.class)) keeps it and does each piece as
 * the system would, later from the main looper, or at once when a test calls run(): the service is
 * created, its onHandleWork gets the intent, then it is destroyed.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /** Work not done yet; a new test's application (TestApp) drops what an earlier test left. */
    static final List<Object[]> PENDING = new ArrayList<>();

    @Implementation(minSdk = 26)
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        // Guarded by the list's own lock, which run and TestApp also take.
        synchronized (PENDING) {
            PENDING.add(new Object[]{job.getService().getClassName(), work.getIntent()});
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                run();
            } catch (Exception e) {
                // Checked failures from reflection or service code are rethrown unchecked so they
                // surface from the looper task.
                throw new IllegalStateException(e);
            }
        });
        return super.enqueue(job, work);
    }

    /** Runs the pending work (and work it enqueues) on the calling thread; returns how many ran. */
    public static int run() throws Exception {
        // Looked up on JobIntentService, where onHandleWork is declared; invoking it dispatches to
        // the concrete service's override.
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        int count = 0;
        while (true) {
            Object[] next;
            synchronized (PENDING) {
                // The check and removal happen under the lock, and the lock is released before the
                // service runs. Work the service enqueues is therefore added and picked up by this
                // same loop.
                if (PENDING.isEmpty()) return count;
                next = PENDING.remove(0);
            }
            ServiceController<? extends Service> service =
                    Robolectric.buildService(Class.forName((String) next[0]).asSubclass(Service.class)).create();
            handle.invoke(service.get(), next[1]);
            service.destroy();
            count++;
        }
    }
}
