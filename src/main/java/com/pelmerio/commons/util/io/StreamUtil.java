package com.pelmerio.commons.util.io;

import com.pelmerio.commons.Platform;

import java.io.Closeable;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/**
	 * Closes the object when it is not null; a failure is logged, not thrown.
	 */
	public static void close(Closeable c) {
		if(c!=null) {
			try {
				c.close();
			} catch(Exception ex) {
				Platform.log(ex);
			}
		}
	}
}
