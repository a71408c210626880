// Stand-in of the host platform API: kinds of scheduled jobs.
package kd.bos.schedule.api;

/**
 * Kind of a scheduled job.
 */
public enum JobType {

    /** Run at once. */
    REALTIME
}
