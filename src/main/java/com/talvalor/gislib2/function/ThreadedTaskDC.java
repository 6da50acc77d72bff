/*
 * Records one submitted task: the kind of result it yields, a display name and the Future that
 * delivers that result. The constructor rejects a negative type, a blank name or a null future.
 */
package com.talvalor.gislib2.function;

import java.util.concurrent.Future;

/**
 * A threaded task
 *
 */
class ThreadedTaskDC {
	public int resType = -1;
	public String taskName = null;
	public Future<Object> future = null;
	public ThreadedTaskDC(int resType, String name, Future <Object> future) throws IllegalArgumentException{
		if(resType < 0){
			throw new IllegalArgumentException("Result type is not defined!");
		}
		if(name == null || name.trim().length() <= 0){
			throw new IllegalArgumentException("Task name is unknown!");
		}
		if(future == null){
			throw new IllegalArgumentException("Task is not bound to the thread (future obj is null)!");
		}
		this.resType = resType;
		this.taskName = name;
		this.future = future;
	}
}
