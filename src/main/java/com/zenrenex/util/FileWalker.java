/*
 * Walks a directory tree breadth-first from a root, yielding one at a time the entries a
 * FilenameFilter accepts. One pending queue holds both entries still to inspect and the next
 * result: queueMore drops rejected entries, expands readable non-symlink directories into their
 * children, and stops once an accepted entry sits at the head, counted by fileCnt. next takes that
 * head, so it relies on hasNext running first. A heartbeat may abort the walk with
 * AbortedException, after which no more files are reported; all iterators share this state.
 */
package com.zenrenex.util;

import com.zenrenex.threading.AbortedException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;

public class FileWalker implements Iterable<File>
{
    public static interface HeartBeat
    {
        // Throws AbortedException if the total walk should abort.
        void run() throws AbortedException;
    }
    
    private String TAG = "com.zenrenex.FileWalker";
    
    /**
     * When false, subdirectories are not queued, so only the root's direct children are visited;
     * the root itself is still expanded.
     */
    private boolean recursive;
    private Queue<File> pending;
    /**
     * Accepted entries ready at the head of pending: queueMore raises it to 1 and next lowers it.
     */
    private int fileCnt = 0;
    private FilenameFilter filter;
    private HeartBeat heartbeat;
    private long nextBeat;
    private long cur;
    private boolean dead = false;
    private long period;
    
    /**
     * Set only when a comparator is given; one directory's children pass through it in sorted
     * order, and children the comparator rates equal collapse to one.
     */
    private SortedSet<File> orderBuf = null;
    
    public FileWalker(File root, FilenameFilter filter, boolean recursive,
            Comparator<File> comp)
    {
        super();
        this.cur = 0;
        this.pending = new LinkedList<File>();
        
        this.recursive = recursive;
        this.filter = filter;
        
        if(comp != null)
            this.orderBuf = new TreeSet<File>(comp);
        
        this.pending.add(root);
    }
    public FileWalker(File root, FilenameFilter filter, boolean recursive)
    {
        this(root, filter, recursive, null);
    }
    
    /**
     * Returns this for chaining. Example: period 500 set at time 1000 schedules the first beat
     * after 1500; a check at 1600 runs it and moves the next beat to 2100.
     */
    public FileWalker setHeartBeat(long period, HeartBeat heartbeat)
    {
        this.heartbeat = heartbeat;
        this.period = period;
        this.nextBeat = System.currentTimeMillis() + period;
        
        return this;
    }
    
    /**
     * Accepts only names resolving to regular files, so directories are never returned but
     * queueMore still expands them.
     */
    public static final FilenameFilter ALL_FILES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename)
        {
            if((new File(dir, filename)).isFile())
                return true;
            return false;
        }
    };
    
    public boolean queueMore() throws AbortedException
    {
        int cnt = 0;
        
        if(this.orderBuf == null)
        {
            // A fileCnt already at 1 skips the loop, so repeated hasNext calls do not advance the
            // walk.
            while(this.pending.size() > 0 && this.fileCnt <= 0)
            {
                
                beatIt(cnt);
                
                File f = this.pending.peek();
                
                // An accepted head stays in place for next to take.
                if(this.filter.accept(f.getParentFile(), f.getName()))
                {
                    this.fileCnt++;
                }
                else
                {
                    f = this.pending.poll();
                    try
                    {
                        if(listFile(f))
                        {
                            File[] myFiles = f.listFiles();
                            
                            for(File i : myFiles)
                                if(i.isFile() || this.recursive)
                                    this.pending.add(i);
                        }
                    }
                    catch(IOException e)
                    {
                        Log.e(TAG, e, "exception while walking");
                    }
                }
                
                // cnt cycles 0 to 9, so the clock is read on the first pass of each call and then
                // every tenth pass.
                cnt++;
                cnt %= 10;
            }
        }
        else
        {
            while(this.pending.size() > 0 && this.fileCnt <= 0)
            {
                
                beatIt(cnt);

                File f = this.pending.peek();
                
                if(this.filter.accept(f.getParentFile(), f.getName()))
                {
                    this.fileCnt++;
                }
                else
                {
                    f = this.pending.poll();
                    try
                    {
                        if(listFile(f))
                        {
                            File[] myFiles = f.listFiles();
                            
                            for(File i : myFiles)
                                if(i.isFile() || this.recursive)
                                    this.orderBuf.add(i);
                            
                            // Appending after sorting keeps breadth-first order between
                            // directories while ordering siblings by the comparator.
                            this.pending.addAll(orderBuf);
                            this.orderBuf.clear();
                        }
                    }
                    catch(IOException e)
                    {
                        Log.e(TAG, e, "exception while walking");
                    }
                }
                
                cnt++;
                cnt %= 10;
            }
        }
        
        // A head the filter rejects would otherwise be handed out by next, so false is returned
        // instead.
        if(this.pending.size() > 0)
        {
            File f = this.pending.peek();
            
            if(!this.filter.accept(f.getParentFile(), f.getName()))
            {
                Log.e(TAG, "queueMore, broken invariant: "+f.getAbsolutePath());
                return false;
            }
        }
        
        return this.fileCnt > 0;
    }
    
    private void beatIt(int cnt) throws AbortedException
    {
        if(this.heartbeat != null && cnt == 0)
        {
            cur = System.currentTimeMillis();
            if(cur > nextBeat)
            {
                this.nextBeat = cur + period;
                heartbeat.run();
            }
        }
    }
    
    private boolean listFile(File f) throws IOException
    {
        // Symlinks are never expanded; an IOException from the symlink check is logged by
        // queueMore and the entry dropped.
        return f.isDirectory() && f.canRead() &&
                     !Rtu.isSymlink(f);
    }
    
    public boolean isDead()
    {
        return this.dead;
    }
    
    @Override
    public Iterator<File> iterator()
    {
        return new Iterator<File>() {
            @Override
            public boolean hasNext()
            {
                if(FileWalker.this.dead)
                    return false;
                try
                {
                    return FileWalker.this.queueMore();
                }
                catch(AbortedException e)
                {
                    // Swallows the abort; dead makes the stop permanent for every iterator of this
                    // walker.
                    FileWalker.this.dead = true;
                    return false;
                }
            }

            @Override
            public File next()
            {
                // Must follow a hasNext that returned true, which left an accepted file at the
                // head and fileCnt at 1.
                FileWalker.this.fileCnt--;
                return FileWalker.this.pending.remove();
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
        
    }
}
