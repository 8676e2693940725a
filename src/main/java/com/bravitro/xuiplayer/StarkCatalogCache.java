/*
 * Caches catalogue values per 64-hex key in an access-ordered memory map, each backed by one
 * binary file on disk. request attaches a listener ticket to the key's slot, posts any memory copy
 * at once and, when a load is due, runs perform on the work executor. perform tries the disk file
 * first, then the loader, and writes fresh values through a temporary file. All slot state is
 * guarded by the cache's monitor, and every callback is posted to the delivery executor. clear and
 * beginSession bump the generation, so in-flight work for old slots stops at its next current
 * check and pending callbacks are dropped.
 */
package com.bravitro.xuiplayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/** Bounded, crash-safe catalogue cache with invocation-scoped cancellation. */
public final class StarkCatalogCache {
    /**
     * Header that read requires; a file without it is treated as absent.
     */
    private static final int MAGIC = 0x53544331;
    /**
     * 64 << 20 is 67,108,864 bytes, the per-file limit enforced on both read and write.
     */
    private static final long MAX_FILE = 64L << 20;
    /**
     * 96 << 20 bytes is the combined budget trimDisk keeps for cache files.
     */
    private static final long MAX_DISK = 96L << 20;
    private final File directory;
    private final Executor work;
    private final Executor delivery;
    private final Clock clock;
    private final int capacity;
    /**
     * The access-order flag makes iteration start at the least recently used slot, which
     * trimMemory evicts first.
     */
    private final LinkedHashMap<String, Slot<?>> slots = new LinkedHashMap<>(4, .75f, true);
    /**
     * Keys already loaded or queued this session; a non-forced request for one of them only gets
     * the memory copy.
     */
    private final Set<String> attempted = new HashSet<>();
    /**
     * Stamped into every slot and ticket; incrementing it invalidates all of them at once.
     */
    private long generation;

    public StarkCatalogCache(File directory, Executor work, Executor delivery, Clock clock, int memoryEntries) {
        if (memoryEntries < 1) throw new IllegalArgumentException();
        this.directory = directory;
        this.work = work;
        this.delivery = delivery;
        this.clock = clock;
        this.capacity = memoryEntries;
    }
    public interface Clock { long now(); }
    public interface Codec<T> { void write(DataOutputStream out, T value) throws IOException; T read(DataInputStream in) throws IOException; }
    public interface Loader<T> { T load() throws Exception; }
    public interface Listener<T> { void data(T value, boolean cached, boolean refreshing); void error(Exception error, boolean cachedShown); }
    public interface Subscription { void cancel(); }
    /**
     * Each part is hashed behind its UTF-8 length as four big-endian bytes, so ("ab","c") and
     * ("a","bc") give different digests; the result is 64 lowercase hex characters.
     */
    public static String key(String endpoint, String host, String username, String reference) {
        try {
            MessageDigest digest=MessageDigest.getInstance("SHA-256");
            for(String value:new String[]{endpoint,host,username,reference}){
                byte[] encoded=value.getBytes(StandardCharsets.UTF_8);
                digest.update(new byte[]{(byte)(encoded.length>>>24),(byte)(encoded.length>>>16),(byte)(encoded.length>>>8),(byte)encoded.length});
                digest.update(encoded);
            }
            StringBuilder result=new StringBuilder(64);
            for(byte b:digest.digest()) result.append(String.format(Locale.ROOT,"%02x",b&255));
            return result.toString();
        } catch(NoSuchAlgorithmException exception){throw new IllegalStateException(exception);} }

    /**
     * Returns a memory copy immediately when present, then optionally invokes
     * the loader exactly once for that entry/session. Callbacks always execute
     * on {@code delivery}; stale callbacks after cancellation or cache clear
     * are suppressed at delivery time.
     */
    public <T> Subscription request(String key, boolean forceRefresh, Codec<T> codec, Loader<T> loader, Listener<T> listener) {
        // Only the form produced by key is accepted, so the key is always a plain file name.
        if(!key.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid cache key");
        Slot<T> slot;
        Ticket<T> ticket;
        boolean genuineRefresh;
        boolean start;
        synchronized(this){
            Slot<?> existingRaw=slots.get(key);
            slot=(Slot<T>)(existingRaw==null?new Slot<T>(key):existingRaw);
            if(existingRaw==null) slots.put(key,slot);
            ticket=new Ticket<>(slot,listener);
            // Example: the first non-forced request for a key this session gives true and loads; a
            // second gives false and only replays the memory entry.
            genuineRefresh=forceRefresh||!attempted.contains(key);
            if(slot.entry!=null) deliverData(ticket,slot.entry.value,true,genuineRefresh||slot.loading);
            if(slot.entry==null||genuineRefresh||slot.loading){
                slot.fetchRequested |= genuineRefresh;
                // Mark the key as attempted so later non-forced requests in this session do not reload.
                if(genuineRefresh) attempted.add(key);
                // Only the request that switches loading from false schedules perform; later ones
                // join the listener list and share its result.
                slot.listeners.add(ticket); start=!slot.loading; slot.loading=true;
            } else start=false;
            trimMemory();
        }
        // If the executor rejects the task, the waiting listeners receive the error through fail.
        if(start) { try{ work.execute(()->perform(slot,codec,loader)); } catch(RuntimeException exception){ fail(slot,exception); } }
        return ticket;
    }

    /**
     * A slot is stale once the generation moves on or the map holds a different slot for its key.
     */
    private boolean current(Slot<?> slot){ return generation==slot.epoch && slots.get(slot.key)==slot; }
    private <T> void perform(Slot<T> slot, Codec<T> codec, Loader<T> loader){
        try{
            boolean needMemory;
            synchronized(this){ if(!current(slot)) return; needMemory=slot.entry==null; }
            if(needMemory){
                Entry<T> disk=read(slot.key,codec);
                synchronized(this){
                    if(!current(slot)) return;
                    // A disk copy is shown as cached; when no fetch was requested, loading ends
                    // here without calling the loader.
                    if(disk!=null){
                        slot.entry=disk; boolean refreshing=slot.fetchRequested;
                        for(Ticket<T> ticket:slot.listeners) deliverData(ticket,disk.value,true,refreshing);
                        if(!refreshing){ slot.loading=false; slot.listeners.clear(); trimMemory(); return; }
                    }
                }
            }
            // Reached when nothing was on disk or a fetch is wanted. Example: after a failed first
            // load, a non-forced request finds no entry and no file and is given the earlier
            // failure instead of calling the loader again.
            synchronized(this){ if(!current(slot)) return; if(!slot.fetchRequested){ fail(slot,slot.failure!=null?slot.failure:new IOException("Catalogue unavailable; use Refresh")); return; } }
            // The loader runs outside the lock; a null result counts as a failure.
            T loaded=loader.load(); if(loaded==null) throw new IOException("Empty catalogue result");
            Entry<T> fresh=new Entry<>(loaded,clock.now());
            // persisting keeps trimMemory from evicting the slot until the disk write has
            // finished.
            synchronized(this){ if(!current(slot)) return; slot.entry=fresh; slot.failure=null; slot.fetchRequested=false; slot.loading=false; slot.persisting=true;
                for(Ticket<T> ticket:slot.listeners) deliverData(ticket,loaded,false,false); slot.listeners.clear(); }
            write(slot,fresh,codec);
            // Cleared only when the slot still holds this entry; a newer load clears the flag
            // after its own write.
            synchronized(this){ if(current(slot)&&slot.entry==fresh){ slot.persisting=false; trimMemory(); } }
        } catch(Exception exception){ fail(slot,exception); }
    }
    /**
     * Stores the error so later non-forced requests reuse it; cachedShown reads slot.entry when
     * the callback runs.
     */
    private synchronized <T> void fail(Slot<T> slot, Exception error){
        if(!current(slot)) return; slot.loading=false; slot.fetchRequested=false; slot.failure=error;
        for(Ticket<T> ticket:slot.listeners) delivery.execute(()->{ synchronized(this){ if(!ticket.active||generation!=ticket.epoch) return; } ticket.listener.error(error,slot.entry!=null); });
        slot.listeners.clear(); trimMemory();
    }
    /**
     * The active and epoch check happens on the delivery thread, so a cancel or clear after
     * posting still suppresses the callback.
     */
    private <T> void deliverData(Ticket<T> ticket,T value,boolean cached,boolean refreshing){
        delivery.execute(()->{ synchronized(this){ if(!ticket.active||generation!=ticket.epoch) return; } ticket.listener.data(value,cached,refreshing); });
    }
    private void trimMemory(){
        Iterator<Map.Entry<String,Slot<?>>> iterator=slots.entrySet().iterator();
        // Busy or empty slots are skipped, so the map can stay above capacity until they become
        // idle.
        while(slots.size()>capacity&&iterator.hasNext()){ Slot<?> slot=iterator.next().getValue(); if(slot.entry!=null&&!slot.loading&&!slot.persisting&&slot.listeners.isEmpty()) iterator.remove(); }
    }

    private <T> Entry<T> read(String key,Codec<T> codec){
        File file=new File(directory,key+".bin"); if(!file.isFile()||file.length()>MAX_FILE) return null;
        // Layout is magic, positive save time, codec payload and nothing after it; any mismatch or
        // codec exception yields null, as if the file were missing.
        try(DataInputStream input=new DataInputStream(new BufferedInputStream(new FileInputStream(file)))){ if(input.readInt()!=MAGIC) return null; long saved=input.readLong(); if(saved<=0) return null; T value=codec.read(input); if(input.read()!=-1) return null; return new Entry<>(value,saved); } catch(IOException|RuntimeException ignored){ return null; }
    }
    private <T> void write(Slot<T> slot,Entry<T> entry,Codec<T> codec){
        File temporary=null;
        // The temporary file is created in the target directory so the finished file can be
        // renamed into place there.
        try{ synchronized(this){ if(!current(slot)||slot.entry!=entry) return; if(!directory.isDirectory()&&!directory.mkdirs()) return; temporary=File.createTempFile("pending-",".tmp",directory); }
            try(FileOutputStream output=new FileOutputStream(temporary); DataOutputStream data=new DataOutputStream(new BufferedOutputStream(output))){ data.writeInt(MAGIC); data.writeLong(entry.saved); codec.write(data,entry.value); data.flush(); output.getFD().sync(); }
            // The file's timestamp is set to the save time so trimDisk ranks by load time. Nulling
            // temporary stops finally from deleting the renamed file.
            synchronized(this){ if(!current(slot)||slot.entry!=entry||temporary.length()>MAX_FILE) return; File target=new File(directory,slot.key+".bin"); if(temporary.renameTo(target)){ temporary=null; target.setLastModified(entry.saved); trimDisk(); } }
        } catch(IOException|RuntimeException ignored){} finally{ if(temporary!=null) temporary.delete(); }
    }
    private void trimDisk(){
        File[] files=directory.listFiles((ignored,name)->name.endsWith(".bin")); if(files==null) return;
        Arrays.sort(files,(left,right)->Long.compare(right.lastModified(),left.lastModified())); long retained=0;
        // Keep at most the six newest files within the disk budget.
        for(int i=0;i<files.length;i++){ retained+=files[i].length(); if(i>=6||retained>MAX_DISK) files[i].delete(); }
    }
    public synchronized void clear(){
        // Bumping the generation stops stale work; every regular file is deleted, including
        // leftover temporary files.
        generation++; for(Slot<?> slot:slots.values()){ for(Ticket<?> ticket:slot.listeners) ticket.active=false; slot.listeners.clear(); } slots.clear(); attempted.clear();
        File[] files=directory.listFiles(); if(files!=null) for(File file:files) if(file.isFile()) file.delete();
    }

    /**
     * Starts a new session: all current listeners are deactivated, attempted
     * keys are forgotten, and only slots holding a loaded entry are carried
     * over as fresh slots.
     */
    public synchronized void beginSession(){
        generation++;
        LinkedHashMap<String, Slot<?>> previous=new LinkedHashMap<>(slots);
        slots.clear(); attempted.clear();
        // Because attempted is emptied, the next request for a retained key shows the cached copy
        // and reloads it.
        for(Slot<?> slot:previous.values()) retainForSession(slot);
    }

    private <T> void retainForSession(Slot<T> slot){
        for(Ticket<T> ticket:slot.listeners) ticket.active=false;
        slot.listeners.clear();
        if(slot.entry!=null){
            Slot<T> retained=new Slot<>(slot.key);
            retained.entry=slot.entry;
            slots.put(retained.key,retained);
        }
    }

    private final class Ticket<T> implements Subscription {
        final Slot<T> slot; final Listener<T> listener; final long epoch; boolean active=true;
        /**
         * The epoch is captured so callbacks posted before a clear or a new session are dropped.
         */
        Ticket(Slot<T> slot,Listener<T> listener){this.slot=slot;this.listener=listener;this.epoch=generation;}
        /**
         * Removing the ticket from the slot means later results are not posted to it.
         */
        @Override public void cancel(){synchronized(StarkCatalogCache.this){active=false;slot.listeners.remove(this);}}
    }
    private static final class Entry<T>{final T value;final long saved;Entry(T value,long saved){this.value=value;this.saved=saved;}}
    private final class Slot<T>{
        /**
         * loading means perform is scheduled; fetchRequested means the loader should run; failure
         * is the last error, reused by fail.
         */
        final String key; final long epoch; final List<Ticket<T>> listeners=new ArrayList<>(); boolean loading,persisting,fetchRequested; Entry<T> entry; Exception failure;
        Slot(String key){this.key=key;this.epoch=generation;}
    }
}
