/*
 * Sends one file at a time over a shared record channel. The peer's accept starts paced data
 * chunks from tick, and its acks slide a 4096-byte window and tune the send rate. Once everything
 * is acked, a SHA-256 hex digest goes out, and the peer's complete ends the transfer. Control
 * records start with byte 1 and carry JSON, while data records start with byte 2. receive and tick
 * share the state fields, so tick must be called repeatedly for the transfer to progress.
 */
package com.synevex.meetings

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * clock returns milliseconds, and every timeout and rate calculation below assumes that unit.
 */
class OutgoingFile(private val send:(ByteArray)->Boolean,private val ready:()->Boolean,private val clock:()->Long={System.nanoTime()/1_000_000}){
    @Volatile var state="idle";private set;var name="";private set;var message="";private set
    var id=0L;private set;var size=0L;private set;var offset=0L;private set;var acked=0L;private set;var bytesSent=0L;private set;var pauses=0L;private set
    // tokens is a byte budget refilled at rate bytes per second; sentAt marks when the oldest
    // unacked byte was sent, and increased marks when the rate last changed.
    private var source:File?=null;private var input:InputStream?=null;private var digest:MessageDigest?=null;private var pending:ByteArray?=null;private var activity=clock();private var tokens=0.0;private var refill=clock();private var rate=32.0*1024;private var sentAt=clock();private var increased=clock()
    val active get()=state in listOf("offered","sending","verifying")
    private var pause=false
    fun offer(file:File,label:String){
        if(active)error("A file is already being sent")
        // Rejects files over 1 GiB, anything that is not a regular file, and labels that
        // IncomingFile.safeName refuses.
        if(!IncomingFile.safeName(label)||file.length()>IncomingFile.LIMIT||!file.isFile)throw IllegalArgumentException("Unsupported file")
        // close releases leftovers of a previous transfer, including deleting its source file,
        // before the fields are reset.
        close();source=file;name=label;size=file.length();offset=0;acked=0;bytesSent=0;pauses=0;message="";rate=32.0*1024;tokens=0.0
        // The id is a random positive value of at least 1, carried by every record so that records
        // for other transfers are ignored.
        id=SecureRandom().nextLong().and(Long.MAX_VALUE).coerceAtLeast(1);input=FileInputStream(file);digest=MessageDigest.getInstance("SHA-256");state="offered";activity=clock();refill=activity;increased=activity
        // If the offer cannot be sent, local state is torn down without notifying the peer, and
        // the exception still reaches the caller.
        try{if(!control("offer"){it.put("name",name).put("size",size)})error("File channel unavailable")}catch(e:Exception){cancel(e.message?:"Offer failed",false);throw e}
    }
    // Errors while notifying are swallowed so local cleanup always runs.
    fun cancel(reason:String="Cancelled",notify:Boolean=true){if(!active)return;if(notify)try{control("cancel"){it.put("sender",true)}}catch(e:Exception){};close();state="cancelled";message=reason}
    // Pressure records apply whatever their id; every other type must match the current transfer.
    fun receive(record:ByteArray){if(record.firstOrNull()!=0x01.toByte())return;val o=JSONObject(String(record.copyOfRange(1,record.size),Charsets.UTF_8));val t=o.getString("type");if(t=="pressure"){pause=o.getBoolean("pause");return};if(o.getLong("id")!=id)return
        // An ack beyond the sent offset or behind an earlier ack throws. Example: a late ack
        // halves 32 KiB/s to 16 KiB/s, floored at 8 KiB/s, while on-time acks raise it 25% at most
        // every 2 s, capped at 128 KiB/s.
        when(t){
            "accept"->if(state=="offered"){state="sending";activity=clock();refill=activity}
            // Halve the rate when acks lag, grow it slowly while they keep up
            "ack"->if(state=="sending"){val n=o.getLong("offset");if(n>offset||acked>n)throw IllegalArgumentException("Invalid file acknowledgement");if(n>acked){val now=clock();if(now-sentAt>150){rate=maxOf(8.0*1024,rate/2);increased=now}else if(now-increased>=2000){rate=minOf(128.0*1024,rate*1.25);increased=now};acked=n;activity=now;if(n==offset)sentAt=now}}
            "complete"->if(state=="verifying"){close();state="complete";activity=clock()}
            "cancel"->if(!o.getBoolean("sender"))cancel("Host declined or cancelled",false)
        }
    }
    // Refill counts at most one second and 2048 tokens, so at 32 KiB/s a 50 ms gap adds about 1638
    // tokens. Idle limits are 60 s while verifying and 300 s otherwise.
    fun tick(localPressure:Boolean=false){val now=clock();val elapsed=(now-refill).coerceIn(0,1000);refill=now;tokens=minOf(2048.0,tokens+rate*elapsed/1000);if(!active)return;val idle=now-activity;if(idle>if(state=="verifying")60_000 else 300_000){cancel("Transfer timed out",false);return};if(state!="sending")return
        // When everything is acked, one more read must hit end of stream to catch a file that grew
        // before the finish record is sent.
        if(offset==size&&acked==size){if(input!!.read()!=-1)error("Source size changed");if(!control("finish"){it.put("sha256",digest!!.digest().joinToString(""){"%02x".format(it.toInt() and 255)})})error("File channel unavailable");input!!.close();input=null;digest=null;state="verifying";activity=now;return}
        // Under pressure the budget is trimmed and rate growth deferred. A chunk of up to 1024
        // bytes costs its length plus 512 tokens, so a full one needs 1536. The chunk stays in
        // pending so a refused send retries the same bytes.
        if(pause||localPressure||!ready()){pauses++;tokens=minOf(tokens,1024.0);increased=now;return};if(offset-acked>=4096||offset==size)return;val n=minOf(1024,size-offset).toInt();if(tokens<n+512)return;val body=pending?:ByteArray(n).also{buffer->var done=0;while(done<n){val r=input!!.read(buffer,done,n-done);if(r<=0)error("Source ended early");done+=r}};pending=body
        // The header is byte 2, id and offset, 17 bytes in all; the digest and offset advance only
        // after a successful send, keeping the hash in file order.
        if(!send(ByteBuffer.allocate(17+n).put(0x02).putLong(id).putLong(offset).put(body).array())){pauses++;return};pending=null;if(offset==acked)sentAt=now;digest!!.update(body);offset+=n;bytesSent+=n;tokens-=n+512.0
    }
    fun snapshot()=JSONObject().put("state",state).put("name",name).put("size",size).put("sent",offset).put("acked",acked).put("message",message).put("media_pauses",pauses).put("rate_limit_bytes_sec",rate.toLong()).put("window_bytes",4096)
    // Builds byte 1 followed by UTF-8 JSON holding type, id and any extra fields.
    private fun control(type:String,fields:(JSONObject)->Unit={})=send(byteArrayOf(1)+JSONObject().put("type",type).put("id",id).also(fields).toString().toByteArray(Charsets.UTF_8))
    // Besides releasing the stream, this deletes the source file.
    private fun close(){input?.close();input=null;digest=null;pending=null;source?.delete();source=null}
}
