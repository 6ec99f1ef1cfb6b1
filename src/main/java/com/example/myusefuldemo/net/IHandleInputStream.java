/*
 * Callback that turns a response stream and its length into a result.
 */
package com.example.myusefuldemo.net;

import java.io.IOException;
import java.io.InputStream;

public interface IHandleInputStream {

	public Object onRecvInputStream(InputStream is, long length) throws IOException;
}
