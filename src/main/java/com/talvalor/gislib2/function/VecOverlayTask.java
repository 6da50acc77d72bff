/*
 * Overlays two polygon layers on a worker thread. The constructor validates and stores the
 * operands, and call() has a PostgisOpExecutor on the stored connection combine them using the
 * chosen operation and attribute lists, then titles the result with a timestamp. A null overlay is
 * returned unchanged.
 */
package com.talvalor.gislib2.function;

import com.talvalor.gislib2.utils.Utils;

import java.sql.Connection;
import java.util.concurrent.Callable;

import org.geotools.data.DataAccess;
import org.geotools.map.MapLayer;

/**
 * Asynchronous vector overlay creation task
 *
 */
class VecOverlayTask implements Callable{
	
	//task properties
	private MapLayer layerA = null;
	private MapLayer layerB = null;
	private String [] attrsA = null;
	private String [] attrsB = null;
	/**
	 * The default of -1 fails the range check in the constructor, so every task carries an
	 * operation supplied by the caller.
	 */
	private int op = -1;
	private boolean split = false;
	private Connection dbCon = null;
	private DataAccess postgisDataStore = null;
	
	public VecOverlayTask(MapLayer layerA, MapLayer layerB, String [] attrsA, String [] attrsB,
			int op, boolean split, Connection dbCon, DataAccess postgisDataStore) throws IllegalArgumentException{
		
		if(layerA == null || layerB == null){
			throw new IllegalArgumentException("ThreadedOpExecutor.VecBufferTask - One of the operands A or B is null!");
		}
		// Only operation codes 0, 1 and 2 pass, so 3 or -1 throws IllegalArgumentException. The
		// attribute arrays are not checked and may be null.
		if(op < 0 || op > 2){
			throw new IllegalArgumentException("ThreadedOpExecutor.VecBufferTask - Operation is not defined!");
		}
		if(dbCon == null){
			throw new IllegalArgumentException("ThreadedOpExecutor.VecOverlayTask - DB connection is not initialized!");
		}
		if(postgisDataStore == null){
			throw new IllegalArgumentException("ThreadedOpExecutor.VecBufferTask - Postgis data store is not set!");
		}
		this.layerA = layerA;
		this.layerB = layerB;
		this.attrsA = attrsA;
		this.attrsB = attrsB;
		this.op = op;
		this.split = split;
		this.dbCon = dbCon;
		this.postgisDataStore = postgisDataStore;
	}
	
	@Override
	public Object call() throws Exception {
		PostgisOpExecutor opExecutor = new PostgisOpExecutor(dbCon);
		MapLayer polyOverlay = opExecutor.createPolyLayersOverlay(layerA, layerB, attrsA, attrsB, op, postgisDataStore);
		if(polyOverlay == null){
			return null;
		}
		String timeStamp = Utils.getDateTime("dd/MM/yy HH:mm");
		polyOverlay.setTitle("Vector Overlay (" + timeStamp + ")");
		return polyOverlay;
	}
	
}
