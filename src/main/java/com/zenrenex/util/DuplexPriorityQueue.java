/*
 * Keeps elements in a sorted set and serves them as a queue whose head is the smallest element,
 * while getInverted gives a view of the same set whose head is the largest. Forward iteration goes
 * through one shared ReusableIterator that remembers each element it has returned, so a later call
 * to iterator() replays that cache and then resumes the tree walk after its last entry. offer and
 * poll, and removals through the inverted view, clear that cache because they change the set.
 * Elements that compare equal collapse into one, as in any TreeSet.
 */
package com.zenrenex.util;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

// Difference between this implementation and Java's is that this object
// supports inverted traversal.
@SuppressWarnings("serial")
public class DuplexPriorityQueue<E> extends AbstractQueue<E>
{
    private static final String TAG = "com.zenrenex.DuplexPriorityQueue";
    
    /**
     * Every call to iterator() resets and returns this same object, so only one forward traversal
     * can be in progress at a time.
     */
    private ReusableIterator<E> it = new ReusableIterator<E>();
    /**
     * Rebound to a fresh reverse-ordered copy by each inverted iterator() call.
     */
    private ReusableIterator<E> revIt = new ReusableIterator<E>();
    private SortedSet<E> elements;
    
    /**
     * Walks a sorted set while recording each returned element in cache, with idx as the read
     * position in it; next serves from the cache while idx is behind, and only then builds a tree
     * iterator that starts after the last cached element. For backing {1,2,3}: two next calls
     * leave cache [1,2]; after setup, next replays 1 and 2, then genTreeIt walks tailSet(2) =
     * {2,3}, skips the 2, and the following next returns 3, leaving cache [1,2,3].
     */
    private static class ReusableIterator<E> implements Iterator<E>
    {
        private SortedSet<E> backing;
        private Iterator<E> treeIt;
        private int idx = 0;
        private List<E> cache = new ArrayList<E>();
        
        /**
         * tailSet includes its bound, so the first element yielded is the last cached one; it is
         * read once and its cache entry and idx step are undone, restoring the state. With an
         * empty cache the whole set is walked.
         */
        private Iterator<E> genTreeIt()
        {
            final SortedSet<E> sourceSet;
            
            if(this.cache.size() == 0)
                sourceSet = backing;
            else
                sourceSet = backing.tailSet(cache.get(cache.size()-1));
            
            Iterator<E> t = new Iterator<E>() {
                Iterator<E> treeIt = sourceSet.iterator();
                @Override
                public boolean hasNext()
                {
                    return treeIt.hasNext();
                }
                @Override
                public E next()
                {
                    E itr = treeIt.next();
                    ReusableIterator.this.idx++;
                    ReusableIterator.this.cache.add(itr);
                    return itr;
                }
                @Override
                public void remove()
                {
                    treeIt.remove();
                    // The element is already gone from the set; this only keeps cache and idx in
                    // step, logging when there is no entry to drop.
                    if(idx == 0 || cache.size() == 0)
                    {
                        Log.e(TAG, "backing tree iterator.remove. "+
                                "invalid state");
                        return;
                    }
                    idx--;
                    cache.remove(cache.size()-1);
                }
            };
            
            if(cache.size() == 0 || !t.hasNext())
                return t;
            
            t.next(); // skip past cached element
            idx--;
            cache.remove(cache.size()-1);
            return t;
        }
        
        @Override
        public boolean hasNext()
        {
            if(idx < cache.size())
                return true;
            
            if(treeIt == null)
                treeIt = genTreeIt();
            return treeIt.hasNext();
        }
        @Override
        public E next()
        {
            if(idx < cache.size())
                return cache.get(idx++);
            
            if(treeIt == null)
                treeIt = genTreeIt();
            return treeIt.next();
        }
        @Override
        public void remove()
        {
            // Trims the cache to the first idx entries, then lets the tree iterator remove from
            // the set, which also pops one more cache entry and steps idx back.
            int sz = cache.size();
            if(idx < sz)
            {
                for(int i =sz; i>idx;)
                {
                    cache.remove(i-1);
                    i = cache.size();
                }
            }
            
            if(treeIt == null)
                treeIt = genTreeIt();
            treeIt.remove();
        }
        
        /**
         * The cache is kept, so repeating a traversal of an unchanged set replays it instead of
         * walking the tree again.
         */
        public void setup(SortedSet<E> backing)
        {
            this.backing = backing;
            treeIt = null;
            idx = 0;
        }
        
        public void clearCache()
        {
            this.cache.clear();
        }
    }
    
    public DuplexPriorityQueue()
    {
        super();
        this.elements = new TreeSet<E>();
    }
    /**
     * TreeSet's SortedSet constructor keeps the source's comparator, so the copy orders the same
     * way.
     */
    public DuplexPriorityQueue(DuplexPriorityQueue<E> o)
    {
        super();
        this.elements = new TreeSet<E>(o.elements);
    }
    public DuplexPriorityQueue(Collection<? extends E> c)
    {
        super();
        this.elements = new TreeSet<E>(c);
    }
    public DuplexPriorityQueue(Comparator<? super E> c)
    {
        super();
        this.elements = new TreeSet<E>(c);
    }
    @Override
    public boolean offer(E i)
    {
        if(i == null)
            return false;
        it.clearCache();
        // An element comparing equal to one already present leaves the set unchanged, yet true is
        // still returned.
        this.elements.add(i);
        return true;
    }
    @Override
    public E peek()
    {
        if(this.elements.size() > 0)
        {
            return this.elements.first();
        }
        else
        {
            return null;
        }
    }
    @Override
    public E poll()
    {
        if(this.elements.size() > 0)
        {
            E pk = this.elements.first();
            // Cached entries no longer match the set once it changes, so the cache is emptied
            // first.
            this.it.clearCache();
            this.elements.remove(pk);
            return pk;
        }
        else
        {
            return null;
        }
    }
    @Override
    @SuppressWarnings("unchecked")
    public Iterator<E> iterator()
    {
        it.setup(elements);
        return it;
    }
    @Override
    public int size()
    {
        return this.elements.size();
    }
    
    /**
     * offer, peek, poll and size act on the same set as this queue; only the ordering is reversed,
     * with peek and poll using last().
     */
    public AbstractQueue<E> getInverted()
    {
        return new AbstractQueue<E>() {
            @Override
            public boolean offer(E i)
            {
                return DuplexPriorityQueue.this.offer(i);
            }
            @Override
            public E peek()
            {
                if(DuplexPriorityQueue.this.elements.size() > 0)
                {
                    return DuplexPriorityQueue.this.elements.last();
                }
                else
                {
                    return null;
                }
            }
            
            @Override
            public E poll()
            {
                if(DuplexPriorityQueue.this.elements.size() > 0)
                {
                    E pk = DuplexPriorityQueue.this.elements.last();
                    DuplexPriorityQueue.this.it.clearCache();
                    DuplexPriorityQueue.this.elements.remove(pk);
                    return pk;
                }
                else
                {
                    return null;
                }
            }
            
            @Override
            public Iterator<E> iterator()
            {
                // reverseOrder with a null comparator reverses natural ordering, so sets built by
                // any constructor work. The iterator walks this copy, so elements offered
                // afterwards do not appear in it.
                Comparator<? super E> revC = Collections.reverseOrder(
                        DuplexPriorityQueue.this.elements.comparator());
                SortedSet<E> revOrd = new TreeSet<E>(revC);
                revOrd.addAll(DuplexPriorityQueue.this.elements);
                DuplexPriorityQueue.this.revIt.clearCache();
                DuplexPriorityQueue.this.revIt.setup(revOrd);
                return new Iterator<E>() {
                    E last = null;
                    @Override
                    public boolean hasNext()
                    {
                        return DuplexPriorityQueue.this.revIt.hasNext();
                    }
                    @Override
                    public E next()
                    {
                        return last = DuplexPriorityQueue.this.revIt.next();
                    }
                    @Override
                    public void remove()
                    {
                        // Removes from the copy, then from the real set, clearing the forward
                        // cache since the set changed.
                        DuplexPriorityQueue.this.revIt.remove();
                        DuplexPriorityQueue.this.it.clearCache();
                        DuplexPriorityQueue.this.elements.remove(last);
                    }
                };
            }

            @Override
            public int size()
            {
                return DuplexPriorityQueue.this.size();
            }
        };
    }
}
