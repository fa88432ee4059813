/*
 * A periodic JobScheduler job, every 12 hours with any network and persisted across reboots, calls
 * Kreta.keepAlive on a background thread. ensure registers the job only when none is pending, so
 * repeated calls at app start leave the existing job untouched. onStartJob returns at once and
 * reports completion later through jobFinished. A retry is requested when keepAlive returns false.
 */
package hu.dradatec.app.bg;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import hu.dradatec.app.data.Kreta;
import hu.dradatec.app.util.Async;

/**
 * 12 óránként, hálózat mellett futó job, amely meghívja a {@code Kreta.keepAlive()}-ot.
 */
public final class KeepAlive extends JobService {

    private static final int JOB_ID = 177377;
    private static final long PERIOD_MS = 12 * 60 * 60 * 1000L;

    public static void ensure(Context ctx) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            // Scheduling only when no job with this id is pending avoids replacing the existing
            // periodic job.
            if (js != null && js.getPendingJob(JOB_ID) == null) {
                js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, KeepAlive.class))
                        .setPeriodic(PERIOD_MS)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true) // újraindítás után is megmarad
                        .build());
            }
        } catch (RuntimeException e) {
            // Any runtime failure while scheduling is only logged; the app continues without the
            // job.
            Log.w("DradaTec", "keepalive ütemezés", e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Async.bg(() -> {
            boolean retry = false;
            try {
                boolean valid = Kreta.keepAlive();
                retry = !valid;
            } catch (RuntimeException e) {
                Log.w("DradaTec", "keepalive", e);
            }
            // A retry happens only when keepAlive returned false; if it threw, retry stays false.
            jobFinished(params, retry);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule a stopped job; the running background task
        // is not interrupted here.
        return true;
    }
}
