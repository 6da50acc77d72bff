/*
 * Computes a vector buffer layer on a worker thread. The constructor checks and stores every
 * input, and call() asks a PostgisOpExecutor built on the stored connection for the buffer, then
 * titles the returned layer with a timestamp. A null layer from the executor is passed through as
 * the task's result.
 */
package com.talvalor.gislib2.function;

import com.talvalor.gislib2.utils.Utils;

import java.sql.Connection;
import java.util.concurrent.Callable;

import org.geotools.data.DataAccess;
import org.geotools.map.MapLayer;

/**
 * Asynchronous vector buffer creation task
 *
 */
class VecBufferTask implements Callable{
	
	//task properties
	private double minBufSize;
	private double maxBufSize;
	private MapLayer mapLayer = null;
	private Connection dbCon = null;
	private DataAccess postgisDataStore = null;
	
	public VecBufferTask(double minBufSize, double maxBufSize, MapLayer mapLayer, Connection dbCon,
			DataAccess postgisDataStore) throws IllegalArgumentException{
		// The minimum must be strictly below the maximum, so equal sizes such as 5 and 5 are
		// rejected here, before the task is ever submitted.
		if(minBufSize >= maxBufSize){
			throw new IllegalArgumentException("ThreadedOpExecutor.VecBufferTask - Buffer size is not correct!");
		}
		if(mapLayer == null){
			throw new IllegalArgumentException("ThreadedOpExecutor.VecBufferTask - Map layer is not specified!");
		}
		if(dbCon == null){
			throw new IllegalArgumentException("ThreadedOpExecutor.VecBufferTask - DB connection is not initialized!");
		}
		if(postgisDataStore == null){
			throw new IllegalArgumentException("ThreadedOpExecutor.VecBufferTask - Postgis data store is not set!");
		}
		this.minBufSize = minBufSize;
		this.maxBufSize = maxBufSize;
		this.mapLayer = mapLayer;
		this.dbCon = dbCon;
		this.postgisDataStore = postgisDataStore;
	}
	@Override
	public Object call() throws Exception {
		PostgisOpExecutor opExecutor = new PostgisOpExecutor(dbCon);
		MapLayer bufferLayer = opExecutor.createVecBuffer(minBufSize, maxBufSize, mapLayer, postgisDataStore);
		if(bufferLayer == null){
			return null;
		}
		// The timestamp is taken when the buffer finishes, not when the task was queued.
		String timeStamp = Utils.getDateTime("dd/MM/yy HH:mm");
		bufferLayer.setTitle("Vector Buffer Zone (" + timeStamp + ")");
        return bufferLayer;
	}
}
