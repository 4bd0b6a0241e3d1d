/*
 * Wraps an in-memory byte array as a read-only JavaBeans Activation DataSource, so the bytes can
 * be passed to code that reads content through that interface, such as a mail body part. Each
 * getInputStream call builds a new stream over the same array, and writing always fails.
 */
package com.norrazo.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource {
    private byte[] data;
    private String contentType;

    public ByteArrayDataSource(byte[] data, String contentType)
    {
        this.data = data;
        this.contentType = contentType;
    }

    @Override
    public String getContentType()
    {
        // A null content type falls back to the generic binary type.
        if(contentType == null)
            return "application/octet-stream";
        else
            return contentType;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return new ByteArrayInputStream(data);
    }

    @Override
    public String getName()
    {
        return "ByteArrayDataSource";
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("Not Supported");
    }

}
