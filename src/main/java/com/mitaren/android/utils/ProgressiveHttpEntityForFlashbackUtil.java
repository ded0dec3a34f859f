/*
 * Wraps another HttpEntity so that a SendFlashbackTask hears how far the upload has got while the
 * body is written out. Every method except writeTo and consumeContent passes straight through to
 * the wrapped entity. writeTo places a ProgressiveOutputStream between the wrapped entity and the
 * target stream. consumeContent closes that stream, if one was made, before the wrapped entity
 * releases its content.
 */
package com.mitaren.android.utils;

import com.mitaren.android.async.SendFlashbackTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ProgressiveHttpEntityForFlashbackUtil implements HttpEntity {

    private HttpEntity httpEntityInstance;
    private ProgressiveOutputStream pos;
    private SendFlashbackTask thisTask;
    /**
     * The total size is only handed on to each new ProgressiveOutputStream, which divides its
     * running byte count by it.
     */
    private double flashbackSize;

    public ProgressiveHttpEntityForFlashbackUtil(HttpEntity he, SendFlashbackTask thisTask, double flashbackSize ){
        httpEntityInstance = he;
        this.thisTask = thisTask;
        this.flashbackSize = flashbackSize;

    }

    public void consumeContent() throws IOException{
        // pos stays null until writeTo has run, so nothing is closed if the body was never
        // written.
        if (pos != null){
            pos.close();
        }
        httpEntityInstance.consumeContent();
    }

    public InputStream getContent() throws IOException, IllegalStateException{
        return httpEntityInstance.getContent();
    }

    public Header getContentEncoding(){
        return httpEntityInstance.getContentEncoding();
    }

    public long getContentLength(){
        return httpEntityInstance.getContentLength();
    }

    public Header getContentType(){
        return httpEntityInstance.getContentType();
    }

    public boolean isChunked()      {
        return httpEntityInstance.isChunked();
    }

    public boolean isRepeatable(){
        return httpEntityInstance.isRepeatable();
    }

    public boolean isStreaming(){
        return httpEntityInstance.isStreaming();
    }

    /**
     * Each call wraps the stream it is given, so a repeated write goes to the new stream and its
     * byte count starts again.
     */
    public void writeTo(OutputStream outstream) throws IOException{

        // pos is kept so that consumeContent can later close this wrapper, which also closes the
        // stream passed in here.
        pos = new ProgressiveOutputStream(outstream, thisTask, flashbackSize);
        httpEntityInstance.writeTo(pos);
    }
}
