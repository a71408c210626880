// Stand-in of the host platform API: entry point of a serverless job.
package kd.bos.serverless.api;

/**
 * Serverless job; {@code arg} is the param given with the job request.
 */
public interface Job {

    void execute(String jobId, Object arg);
}
