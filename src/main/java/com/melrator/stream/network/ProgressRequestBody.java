/*
 * Streams a file as an OkHttp request body in small chunks and reports how many bytes have been
 * written after each chunk. The reported count is cumulative, so dividing it by contentLength
 * gives the fraction sent.
 */
package com.melrator.stream.network;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    private final File mFile;
    private final String mType;
    private final ProgressListener listener;

    public interface ProgressListener {
        void onProgress(long progress);
    }

    public ProgressRequestBody(final String type, final File file, final ProgressListener listener) {
        mFile = file;
        mType = type;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(mFile);
            //Total bytes read count
            long total = 0;
            long read;

            //2KB buffer
            long BUFFER_SIZE = 2048;

            // Each pass moves up to 2048 bytes from the file into the sink's buffer and flushes
            // them before reporting. For a 5000-byte file the listener would typically see 2048,
            // 4096 and 5000.
            while ((read = source.read(sink.buffer(), BUFFER_SIZE)) != -1) {
                total += read;
                sink.flush();
                this.listener.onProgress(total);
            }
        } finally {
            // Runs even when a write or the listener throws, so the file is still closed.
            Util.closeQuietly(source);
        }
    }
}
