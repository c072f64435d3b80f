/*
 * Assembles a file from resource templates around text the caller writes: the start resource is
 * copied into a fresh file, the caller writes through writer(), insert appends another resource
 * between written parts, and close appends the end resource. Resources load through the client
 * class's getResourceAsStream, so names resolve relative to it. Each switch closes the current
 * writer before reopening the file in append mode, keeping the pieces in call order.
 */
package com.zenrenex.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class FileWrapper implements AutoCloseable
{
    private final Class<?> mClient;
    private final File mPath;
    private final String mEnd;
    
    private PrintWriter mOut;
    
    public FileWrapper(Class<?> client, String start, String end,
            File path) throws IOException
    {
        super();
        this.mClient = client;
        this.mEnd = end;
        this.mPath = path;
        
        if(this.mPath.exists())
            this.mPath.delete();
        
        OutputStream outpIt = new BufferedOutputStream(
                new FileOutputStream(path));
        InputStream inpIt = null;
        try
        {
            inpIt = this.mClient.getResourceAsStream(start);
            Rtu.copyFile(inpIt, outpIt);
        }
        catch(IOException | RuntimeException e)
        {
            // No PrintWriter owns the stream yet, so it is closed here before rethrowing.
            outpIt.close();
            throw e;
        }
        finally
        {
            if(inpIt != null)
               inpIt.close();
        }
        
        mOut = new PrintWriter(outpIt);
    }
    
    public PrintWriter writer()
    {
        return this.mOut;
    }
    
    /**
     * Opens the file for appending, copies res onto its end and returns the still-open stream,
     * which the caller must wrap or close.
     */
    private OutputStream copyInto(String res) throws IOException
    {
        OutputStream o = new BufferedOutputStream(
                new FileOutputStream(this.mPath, true));
        
        InputStream inpIt = null;
        try
        {
            inpIt = this.mClient.getResourceAsStream(res);
            Rtu.copyFile(inpIt, o);
        }
        catch(IOException | RuntimeException e)
        {
            o.close();
            throw e;
        }
        finally
        {
            if(inpIt != null)
               inpIt.close();
        }
        return o;
    }

    public PrintWriter insert(String nxtPart) throws IOException
    {
        // Closing first flushes all text written so far, so the resource lands after it.
        mOut.close();
        OutputStream o = copyInto(nxtPart);
        this.mOut = new PrintWriter(o);
        return mOut;
    }
    
    @Override
    public void close() throws IOException
    {
        mOut.close();
        // The stream left after the end resource is closed at once, finishing the file.
        copyInto(mEnd).close();
    }
}
