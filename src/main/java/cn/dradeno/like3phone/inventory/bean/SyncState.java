/*
 * Serializable record of a sync run's start time, end time and finished flag.
 */
package cn.dradeno.like3phone.inventory.bean;

import java.io.Serializable;

public class SyncState implements Serializable {
    public long startTime;
    public long endTime;
    public boolean finished;
}
