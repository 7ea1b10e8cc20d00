/*
 * Records an event for a number, with a start timestamp and sync bookkeeping, and exposes the
 * timestamp as its IdentifiableItem key. Gson serializes only timestamp, duration, type and number
 * under their annotated names. The transient end time, retry count and synced and pending flags
 * live only in memory.
 */
package app.device;

import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import common.IdentifiableItem;
import com.google.gson.annotations.SerializedName;

public class TimestampedEvent implements IdentifiableItem {
    private static final Logger logger = LoggerFactory.getLogger(TimestampedEvent.class);

    @SerializedName("timestamp")
    private Date timestamp;
    private transient Date endTime;
    @SerializedName("duration")
    private Long duration;
    @SerializedName("type")
    private String type;
    /**
     * The boxed counters start non-null and their setters take primitives. equals compares every
     * field null-safely, since the timestamp, end time and number may be unset.
     */
    private transient Integer retryCount = 0;
    private transient Boolean synced = false;
    private transient Boolean pending = false;

    @SerializedName("number")
    private final String number;


    public TimestampedEvent(String number) {
        this.number = number;
    }

    /**
     * Sets the timestamp and the synced flag together, so each new timestamp carries whether its
     * sync succeeded.
     */
    public void updateTimestamp (Date newDate, boolean wasSuccessful){
        timestamp=newDate;
        synced=wasSuccessful;
    }
    public void updateEndTime (Date newDate, boolean isPending){
        endTime=newDate;
        pending=isPending;
    }
    public void setRetryCount(int retryCount) {this.retryCount = retryCount;}

    public Date getTimestamp() {return timestamp;}
    public int getRetryCount() {return retryCount;}
    public String getNumber() {return number;}
    public boolean getSynced() {return synced;}

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal events share a hash code.
        // Changing any of them while the event sits in a hash set or map strands it under its old
        // hash.
        return Objects.hash(retryCount, timestamp, endTime, synced, pending, number);
    }

    @Override
    public boolean equals( Object obj) {
        if(this == obj) return true;
        if((obj == null) ||(getClass() != obj.getClass())) return false;
        TimestampedEvent testObj= (TimestampedEvent) obj;
        return (Objects.equals(retryCount, testObj.retryCount) && Objects.equals(synced, testObj.synced) && Objects.equals(pending, testObj.pending) && Objects.equals(timestamp, testObj.timestamp) && Objects.equals(endTime, testObj.endTime) && Objects.equals(number, testObj.number));
    }

    /**
     * Returns null until updateTimestamp has been called.
     */
    @Override
    public Object getIsSameCheckKey() {
        // TimestampedEvent objects should be unique based on timestamp
        return timestamp;
    }
}
