// Stand-in of the host platform API: submits a serverless job to the Job class bound to its name; it runs on a pool thread.
package kd.bos.serverless.api;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;

public class ServerlessFactory {
    public static Submitter createSubmitter() {
        return (job, timeoutSeconds) -> {
            Job target = (Job) Host.newInstance(Host.binding("jobs", job.getJobName()));
            Host.run(RequestContext.get(), job.getJobName(), () -> target.execute(job.getJobid(), job.getParam()));
        };
    }

    /** Hands jobs to the serverless runtime. */
    public interface Submitter {
        void submit(JobRequest job, int timeoutSeconds);
    }
}
