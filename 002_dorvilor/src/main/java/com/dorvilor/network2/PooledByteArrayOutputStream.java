/*
 * A ByteArrayOutputStream whose backing array is borrowed from a Volley ByteArrayPool and handed
 * back when the stream grows or closes, so repeated writes reuse arrays.
 */
package com.dorvilor.network2;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PooledByteArrayOutputStream extends ByteArrayOutputStream {

	private final ByteArrayPool pool;

	public PooledByteArrayOutputStream(ByteArrayPool pool, int initialSize) {
		this.pool = pool;
		// At least 256 bytes are requested, so an initial size of 10 asks for 256.
		this.buf = this.pool.getBuf(Math.max(initialSize, 256));
	}

	@Override
	public final void close() throws IOException {
		this.pool.returnBuf(this.buf);
		this.buf = null;
		super.close();
	}

	@Override
	public final void finalize() {
		this.pool.returnBuf(this.buf);
	}

	private void ensureCapacity(int len) {
		if (this.count + len <= this.buf.length)
			return;
		// Growth requests twice the needed size: with 300 bytes held and 100 more to write, it
		// asks for 800, copies the 300, and returns the old array.
		byte[] newBuf = this.pool.getBuf(2 * (len + this.count));
		System.arraycopy(this.buf, 0, newBuf, 0, this.count);
		this.pool.returnBuf(this.buf);
		this.buf = newBuf;
	}

	@Override
	public final synchronized void write(byte[] buffer,
			int offset, int len) {
		// Capacity is ensured first so the superclass never has to grow buf with its own
		// allocation.
		ensureCapacity(len);
		super.write(buffer, offset, len);
	}

	@Override
	public final synchronized void write(int oneByte) {
		ensureCapacity(1);
		super.write(oneByte);
	}
}
