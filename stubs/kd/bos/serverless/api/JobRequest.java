// Stand-in of the host platform API: a serverless job request (job name and its parameter).
package kd.bos.serverless.api;

import java.io.Serializable;
import java.util.UUID;

public class JobRequest {
    private final String jobName;
    private final Serializable param;
    private final String jobid = UUID.randomUUID().toString();

    public JobRequest(String jobName, Serializable param) {
        this.jobName = jobName;
        this.param = param;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobid() {
        return jobid;
    }

    public Object getParam() {
        return param;
    }
}
