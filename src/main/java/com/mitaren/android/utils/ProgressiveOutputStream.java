/*
 * Passes bytes through to another stream. Before each array write, it adds the write's length to a
 * running total and reports that total to the task as a whole percentage of the given size.
 */
package com.mitaren.android.utils;

import com.mitaren.android.async.SendFlashbackTask;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.ProxyOutputStream;

class ProgressiveOutputStream extends ProxyOutputStream {

    private SendFlashbackTask thisTask;
    private double flashbackSize;
    public long prog = 0;

    public ProgressiveOutputStream(OutputStream proxy, SendFlashbackTask thisTask, double flashbackSize) {
        super(proxy);
        this.thisTask = thisTask;
        this.flashbackSize = flashbackSize;
    }

    public void write(byte[] bts, int st, int end) throws IOException {

        // The third argument is a byte count, not an end index, so it is added as it stands.
        prog += end;


        // Example: 500 bytes against a size of 2000 gives (500/2000)*100 = 25. The cast truncates
        // any fraction.
        int percent = (int)((prog/flashbackSize)*100);

        thisTask.publicPublishProgress(percent);
        out.write(bts, st, end);
    }

    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
