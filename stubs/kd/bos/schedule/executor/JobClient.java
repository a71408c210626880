// Stand-in of the host platform API: runs a dispatched task's execute on a pool thread as the job's user.
package kd.bos.schedule.executor;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    /** Returns the id of the scheduled task. */
    public static String dispatch(JobInfo job) {
        AbstractTask task = (AbstractTask) Host.newInstance(job.getTaskClassname());
        RequestContext context = RequestContext.create(job.getRunByUserId());
        Host.run(context, job.getName(), () -> task.execute(RequestContext.get(), job.getParams()));
        return UUID.randomUUID().toString();
    }
}
