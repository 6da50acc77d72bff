package com.talvalor.gislib2.function;

import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.Utils;

import java.sql.Connection;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.geotools.data.DataAccess;
import org.geotools.map.MapLayer;

/**
 * Class for threading different GIS operations
 *
 */
public class ThreadedOpExecutor {
	
	/**
	 * Result is a raster
	 */
	public static final int RASTER_BUFFER	=	1;
	
	/**
	 * Result is a vector
	 */
	public static final int VECTOR_BUFFER	=	2;
	
	/**
	 * Result is a vector
	 */
	public static final int VECTOR_OVERLAY	=	3;
	
	
	private ExecutorService threadPool = null;
	
	private Vector <ThreadedTaskDC> vecRunningTasks = new Vector <ThreadedTaskDC> ();
	private Vector <ThreadedTaskDC> vecCompletedTasks = new Vector <ThreadedTaskDC> ();
	
	public ThreadedOpExecutor(){
		// A cached pool starts a new thread per task when none is idle, so concurrent tasks are
		// not capped.
		threadPool = Executors.newCachedThreadPool();
	}
	
	private String getTaskName(String name){
		String timeStamp = Utils.getDateTime("dd/MM/yy HH:mm");
		return (timeStamp + " Task : " + name + "...");
	}
	
	/**
	 * Moves finished tasks from the running list to the completed list; the index only advances
	 * when nothing was removed, so no element is skipped after a removal.
	 */
	private void rebuildTaskVecs(){
		for(int i=0; i<vecRunningTasks.size(); ){
			ThreadedTaskDC tdc = vecRunningTasks.get(i);
			if(tdc.future.isDone()){
				vecCompletedTasks.addElement(tdc);
				vecRunningTasks.remove(i);
			}else{
				i++;
			}
		}
	}
	
	/**
	 * Starts an asynchronous task of creating a vector buffer zone
	 * @param minBufSize Minimal size of buffer
	 * @param maxBufSize Maximal size of buffer
	 * @param mapLayer Layer with data
	 * @param dbCon DB connection
	 * @param postgisDataStore Postgis data store 
	 * @return Name of the task or null
	 */
	public String startTask_CreateVecBuffer(double minBufSize, double maxBufSize, MapLayer mapLayer, Connection dbCon, DataAccess postgisDataStore){
		try{
			// The task constructor validates its arguments before submission; an
			// IllegalArgumentException lands in the catch and returns null.
			Future <Object> result = threadPool.submit(new VecBufferTask(minBufSize, maxBufSize, mapLayer, dbCon, postgisDataStore));
			String taskName = getTaskName("Vector buffer zone creation");
			ThreadedTaskDC tdc = new ThreadedTaskDC(VECTOR_BUFFER, taskName, result);
			vecRunningTasks.addElement(tdc);
			return taskName;
		}catch(Exception ex){
			System.err.println("ThreadedOpExecutor.startCreateVecBufferTask - " + ex.toString());
			return null;
		}
	}
	
	/**
	 * Starts an asynchronous task of creating an overlay of two vector layers
	 * @param layerA First layer of operation
	 * @param layerB Second layer of operation
	 * @param attrsA Attributes of the first layer
	 * @param attrsB Attributes of the second layer
	 * @param op Operation to perform on geometries
	 * @param split Split flag passed to the task
	 * @param dbCon DB connection
	 * @param postgisDataStore Postgis data store
	 * @return Task name
	 */
	public String startTask_CreateVecOverlay(MapLayer layerA, MapLayer layerB, String [] attrsA,
			String [] attrsB, int op, boolean split, Connection dbCon, DataAccess postgisDataStore){
		try{
			Future <Object> result = threadPool.submit(new VecOverlayTask(layerA, layerB, attrsA, attrsB, op, split, dbCon, postgisDataStore));
			String taskName = getTaskName("Vector overlay creation");
			ThreadedTaskDC tdc = new ThreadedTaskDC(VECTOR_OVERLAY, taskName, result);
			vecRunningTasks.addElement(tdc);
			return taskName;
		}catch(Exception ex){
			System.err.println("ThreadedOpExecutor.startCreateVecOverlayTask - " + ex.toString());
			return null;
		}
	}
	
	/**
	 * Returns names of running tasks
	 * @return Vector with task names
	 */
	public Vector <String> getRunningTaskNames(){
		// Running tasks that have already finished stay listed here until rebuildTaskVecs runs in
		// getLayersFromCompletedTasks.
		Vector <String> vec = new Vector <String> ();
		for (ThreadedTaskDC tdc : vecRunningTasks) {
			vec.addElement(tdc.taskName);
		}
		return vec;
	}
	
	/**
	 * Returns types of resultss from completed tasks
	 * @return Vector with types of results
	 */
	public Vector <Integer> getCompletedTaskTypes(){
		try{
			Vector <Integer> vec = new Vector <Integer> ();
			// This does not rebuild the lists, so results match the indexes of the last
			// getLayersFromCompletedTasks call.
			for(ThreadedTaskDC tdc : vecCompletedTasks){
				vec.addElement(tdc.resType);
			}
			return vec;
		}catch(Exception ex){
			System.err.println("ThreadedOpExecutor.getCompletedTaskTypes - " + ex.toString());
			return null;
		}
	}
	
	/**
	 * Returns object (map layers usually) from completed tasks
	 * @return Vector with objects
	 */
	public Vector <Object> getLayersFromCompletedTasks(){
		try{
			rebuildTaskVecs();
			Vector <Object> vec = new Vector <Object> ();
			for(ThreadedTaskDC tdc: vecCompletedTasks){
				// get() does not block here because only finished futures are moved to this list;
				// a task that threw gives null, as a task that failed does.
				try{
					vec.addElement(tdc.future.get());
				}catch(Exception ex){
					System.err.println("ThreadedOpExecutor.getLayersFromCompletedTasks - " + ex.toString());
					vec.addElement(null);
				}
			}
			return vec;
		}catch(Exception ex){
			System.err.println("ThreadedOpExecutor.getLayersFromCompletedTasks - " + ex.toString());
			return null;
		}
	}
	
	/**
	 * Returns type of a layer which result was received from completed task with specified N
	 * @param index N of completed task
	 * @return Type of a layer (-1 if unknown)
	 */
	public int getLayerType(int index){
		// The index refers to the completed list, in the order returned by
		// getLayersFromCompletedTasks.
		if(index < 0 || index >= vecCompletedTasks.size()){
			return -1;
		}
		ThreadedTaskDC tdc = vecCompletedTasks.get(index);
		int type = -1;
		switch(tdc.resType){
		case RASTER_BUFFER:
			//raster layer type
			type = GisUtils.LTYPE_RASTER_GRID;
			break;
		case VECTOR_OVERLAY:
		case VECTOR_BUFFER:
			//vector layer type
			type = GisUtils.LTYPE_POLYGONS;
			break;
		default:
			break;
		}
		return type;
	}
	
	/**
	 * Removes all completed tasks from list
	 */
	public void removeAllCompletedTasks(){
		// Clearing completed tasks discards their results, so later indexes start from zero again.
		vecCompletedTasks.removeAllElements();
	}
	
}
