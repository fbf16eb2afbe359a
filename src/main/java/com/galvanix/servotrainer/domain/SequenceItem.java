/*
 * Holds one sequence step: which servo moves, to what raw position, and the delay. It is
 * Serializable, so steps can be written with Java serialization, and the sequence list shows the
 * position scaled by 20/865.
 */
package com.galvanix.servotrainer.domain;

import java.io.Serializable;

public class SequenceItem implements Serializable {

    private long delay;
    private int servoIndex;
    private int position;


    // constructors
    public SequenceItem(int servoIndex, int position, long delay){
        // The argument order is servoIndex, position, delay, which differs from the field order,
        // so callers must pass values in that order.
        this.delay = delay;
        this.position = position;
        this.servoIndex = servoIndex;
    }

    /**
     * Leaves delay, servoIndex and position all at zero until the setters are called.
     */
    public SequenceItem() {
    }

    // Getters and setters
    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getServoIndex() {
        return servoIndex;
    }

    public void setServoIndex(int servoIndex) {
        this.servoIndex = servoIndex;
    }

    // toString
    @Override
    public String toString() {
        return "SequenceItem{" +
                "delay=" + delay +
                ", servoIndex=" + servoIndex +
                ", position=" + position + '}';
    }
}
