package com.pelmerio.commons.tasks;

import com.pelmerio.commons.util.StringUtil;

/**
 * Receives the progress messages of a task.
 */
public interface TaskProgress {

	/**
	 * Prints each message on the console.
	 */
	public static final TaskProgress CONSOLE_PROGRESS = (msg, params) -> System.out.println(StringUtil.format(msg, params));

	public void setMessage(String msg, Object... params);
}
