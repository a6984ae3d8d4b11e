package com.lannedor.tools;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through to the wrapped stream. closeInner says whether close() also closes the wrapped
 * stream; when false, its owner (e.g. the HTTP request) releases it.
 */
public class AssistInputStream extends FilterInputStream {

	private final boolean mCloseInner;

	public AssistInputStream(InputStream in, boolean closeInner) {
		super(in);
		mCloseInner = closeInner;
	}

	@Override
	public void close() throws IOException {
		if (mCloseInner) {
			super.close();
		}
	}
}
