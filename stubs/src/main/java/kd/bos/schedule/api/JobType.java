// Stand-in of the platform's job kind.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
