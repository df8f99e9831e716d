/*
 * Estimates how many samples sit queued in an output device by subtracting the reported play head
 * from the running total written. It also keeps peak, mean, write-call and reset counters plus a
 * periodic history for report. Callers feed wrote after each write and observe with each head
 * reading, and resetDevice restarts head counting after a flush.
 */
package com.synevex.meetings

import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

class OutputQueueStats{
    /**
     * A backwards head jump of 2^31 or less, or a head claiming more played than written, is
     * counted invalid and skipped. Example: last head 0xFFFFFF00 followed by 0x100 adds 2^32 to
     * wraps. History is sampled at most every 30 s, keeping the last 120 points.
     */
    private val history=ArrayDeque<JSONObject>();private var lastHead=0L;private var wraps=0L;private var written=0L;private var current=0L;private var peak=0L;private var sum=0L;private var observations=0L;private var empty=0L;private var flushes=0L;private var flushed=0L;private var invalid=0L;private var writes=0L;private var zeroWrites=0L;private var partialWrites=0L;private var maxWriteNs=0L;private var start=0L;private var next=0L
    // The head position is an unsigned 32-bit counter; a large backwards jump is treated as a wrap
    @Synchronized fun observe(rawHead:Long,now:Long=System.nanoTime()){val position=rawHead and 0xffff_ffffL;if(position<lastHead){if(lastHead-position>1L shl 31)wraps+=1L shl 32 else{invalid++;return}};lastHead=position;val played=wraps+position;if(played>written){invalid++;return};val queued=written-played;current=queued;observations++;sum+=queued;peak=maxOf(peak,queued);if(written>0&&queued==0L)empty++
        if(start==0L)start=now;if(now>=next){if(history.size==120)history.removeFirst();history.addLast(JSONObject().put("seconds",(now-start)/1_000_000_000.0).put("queued_samples",queued).put("written_samples",written).put("played_samples",played));next=now+30_000_000_000L}}
    /**
     * Negative counts are ignored, and any count below requested is recorded as a partial write.
     */
    @Synchronized fun wrote(count:Int,requested:Int,nanos:Long){if(count<0)return;written+=count;writes++;if(count==0)zeroWrites++;if(count<requested)partialWrites++;maxWriteNs=maxOf(maxWriteNs,nanos)}
    /**
     * The queued amount at reset is added to the discard estimate; head tracking restarts at zero
     * while the aggregate statistics are kept.
     */
    @Synchronized fun resetDevice(){flushes++;flushed+=current;written=0;lastHead=0;wraps=0;current=0}
    /**
     * Mean is reported as 0 before any observation.
     */
    @Synchronized fun report()=JSONObject().put("queued_samples",current).put("peak_samples",peak).put("mean_samples",if(observations>0)sum.toDouble()/observations else 0.0).put("observations",observations).put("empty_observations",empty).put("empty_is_not_underrun",true).put("invalid_positions",invalid).put("write_calls",writes).put("zero_writes",zeroWrites).put("partial_writes",partialWrites).put("max_write_ms",maxWriteNs/1_000_000.0).put("device_resets",flushes).put("discarded_on_reset_samples_estimate",flushed).put("history",JSONArray(history.toList())).put("history_interval_seconds",30).put("history_limit",120)
}
