/*
 * Gzip utilities for HTTP bodies and plain strings, kept as static methods on an enum with no
 * constants so it cannot be instantiated. For requests, the public getCompressedEntity turns JSON
 * into UTF-8 bytes, gzips them through the private overload when they reach the minimum size, and
 * sets the entity and headers on the post. For responses, getIfCompressed opens the entity through
 * a gzip stream when its encoding names gzip and reads it to a string with streamToString.
 * compress and decompress form a pair for in-memory round trips.
 */
package com.dorvilor.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

public enum GzipHelper {

    ;

    /**
     * Payloads shorter than this many bytes are sent as they are (the platform HTTP client's
     * default minimum gzip size).
     */
    private static final int MIN_GZIP_SIZE = 256;

    /**
     * An entity holding the data gzipped, with Content-Encoding gzip, or the data as it is when
     * it is shorter than the minimum gzip size.
     */
    private static HttpEntity getCompressedEntity(byte[] data) throws IOException {
        // For example, 100 bytes go out raw with no encoding set, while 256 or more are gzipped.
        if (data.length < MIN_GZIP_SIZE) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        GZIPOutputStream zipper = new GZIPOutputStream(arr);
        zipper.write(data);
        // Closing writes the gzip trailer; reading arr before this would give an incomplete
        // stream.
        zipper.close();
        ByteArrayEntity entity = new ByteArrayEntity(arr.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }

    /**
     * The entity's content, read through a gzip stream when its Content-Encoding names gzip.
     */
    private static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream responseStream = entity.getContent();
        // A null content stream is returned as is.
        if (responseStream == null) {
            return responseStream;
        }
        Header header = entity.getContentEncoding();
        // A substring test, so any encoding value containing gzip is treated as gzip; an absent
        // header leaves the stream untouched.
        if (header == null || header.getValue() == null || !header.getValue().contains("gzip")) {
            return responseStream;
        }
        return new GZIPInputStream(responseStream);
    }

    public static byte[] compress(final String data) throws IOException {

        // The initial buffer is sized to the character count as a starting guess; the stream grows
        // as needed.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream(data.length());
        GZIPOutputStream gzipStream = new GZIPOutputStream(zipped);
        // getBytes and decompress's toString both use the platform default charset.
        gzipStream.write(data.getBytes());
        gzipStream.close();
        byte[] returnable = zipped.toByteArray();
        zipped.close();
        return returnable;
    }

    public static String decompress(final byte[] zipBytes) throws IOException {

        ByteArrayInputStream bytesIn = new ByteArrayInputStream(zipBytes);
        // Both the inflater input buffer and the copy buffer are 32 bytes; the loop copies until
        // end of stream.
        GZIPInputStream gzIn = new GZIPInputStream(bytesIn, 32);
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] buffer = new byte[32];
        for (int read; (read = gzIn.read(buffer)) != -1;) {
            sb.write(buffer, 0, read);
        }
        gzIn.close();
        bytesIn.close();
        return sb.toString();
    }

    public static HttpPost getCompressedEntity(Context context, String json, HttpPost post) {
        ArtisanDebug.d("", "Incoming data for gzip compresser : " + json);
        // Either exception is printed and the post is still returned, possibly without an entity.
        try {
            byte[] bytes = json.getBytes("UTF-8");
            // Only JSON longer than 256 characters gets the request-level gzip header; the entity
            // carries its own encoding when compressed.
            if (json.length() > MIN_GZIP_SIZE)
                post.setHeader("Content-Encoding", "gzip");
            HttpEntity entity = getCompressedEntity(bytes);
            // The client sends the entity's own length as Content-Length.
            post.setEntity(entity);
            post.setHeader("Content-Type", "multipart/form-data; boundary=thisIsMyFileBoundary");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return post;
    }

    /**
     * Returns null for a null response or on an IOException, after which the entity is consumed to
     * release the connection.
     */
    public static String getIfCompressed(HttpResponse response) {
        if (response == null)
            return null;
        InputStream inputStream = null;
        try {
            HttpEntity entity = response.getEntity();
            inputStream = getUngzippedContent(entity);
            String responseString = streamToString(inputStream);
            return responseString;
        } catch (IOException e) {
            e.printStackTrace();
            EntityUtils.consumeQuietly(response.getEntity());
        }
        return null;
    }

    public static String streamToString(InputStream stream) throws IOException {
        byte[] bytes = new byte[1024];
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        int bytesRead;
        while ((bytesRead = stream.read(bytes)) != -1) {
            boas.write(bytes, 0, bytesRead);
        }
        stream.close();
        // Bytes are decoded with the platform default charset; the stream is closed here, so
        // callers need not close it.
        return new String(boas.toByteArray());
    }
}
