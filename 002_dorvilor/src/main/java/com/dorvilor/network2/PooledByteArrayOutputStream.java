package com.dorvilor.network2;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PooledByteArrayOutputStream extends ByteArrayOutputStream {

	private final ByteArrayPool pool;

	public PooledByteArrayOutputStream(ByteArrayPool pool, int initialSize) {
		this.pool = pool;
		// Buffers taken from the pool are at least 256 bytes, even when initialSize is smaller.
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

	private void ensureCapacity(int paramInt) {
		if (this.count + paramInt <= this.buf.length)
			return;
		// Grows to twice the needed size: 300 bytes held plus a 100-byte write asks for 800. The
		// old buffer goes back to the pool only after its bytes are copied.
		byte[] arrayOfByte = this.pool.getBuf(2 * (paramInt + this.count));
		System.arraycopy(this.buf, 0, arrayOfByte, 0, this.count);
		this.pool.returnBuf(this.buf);
		this.buf = arrayOfByte;
	}

	@Override
	public final synchronized void write(byte[] paramArrayOfByte,
			int paramInt1, int paramInt2) {
		ensureCapacity(paramInt2);
		super.write(paramArrayOfByte, paramInt1, paramInt2);
	}

	@Override
	public final synchronized void write(int paramInt) {
		ensureCapacity(1);
		super.write(paramInt);
	}
}
