/*
 * A multipart HTTP body that reports upload progress: writeTo wraps the destination stream in a
 * CountingOutputStream, which passes each array write through and then tells the listener the
 * running byte total.
 */
package kr.e777.UB500DVR.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultiPartEntity extends MultipartEntity{
	
	
    private final ProgressListener mListener;
 
    public ProgressMultiPartEntity(final ProgressListener listener){
        super();
        this.mListener = listener;
    }
 
    public ProgressMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener){
        super(mode);
        this.mListener = listener;
    }
 
    public ProgressMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, ProgressListener listener) {
        super(mode, boundary, charset);
        this.mListener = listener;
    }
 
    @Override
    public void writeTo(final OutputStream outstream) throws IOException{
        // A new counter is made for each writeTo call, so writing the entity twice restarts the
        // count at 0.
        super.writeTo(new CountingOutputStream(outstream, this.mListener));
    }
 
    
    public static interface ProgressListener{
        void transferred(final long num);
    }
 
    
    public static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;
 
        public CountingOutputStream(final OutputStream out, final ProgressListener listener){
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }
 
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            // The listener runs on the writing thread after the bytes are handed on, and it must
            // not be null.
            this.listener.transferred(this.transferred);
        }
    }

}
