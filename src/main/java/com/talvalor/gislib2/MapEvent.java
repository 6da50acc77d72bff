package com.talvalor.gislib2;

import java.util.HashMap;

/**
 * MapEvent 
 * This class represents an event of the Map state change.
 */
public class MapEvent 
{
	//constants, which define event types 
	public final static int MAP_EVENT_ZOOM 			= 1;
	public final static int MAP_EVENT_PAN			= 2;
	public final static int MAP_EVENT_SELECT		= 3;
	public final static int MAP_EVENT_VIEWATTR 		= 4;
	public final static int MAP_EVENT_CHANGESTATE	= 5;	
	
	/**
	 * Layer and feature events start at 100, apart from the view events numbered 1 to 5.
	 */
	public final static int MAP_EVENT_ADD_LAYER 	   = 100;
	public final static int MAP_EVENT_DELETE_LAYER     = 101;
	public final static int MAP_EVENT_SHOWHIDE_LAYER   = 102;
	public final static int MAP_EVENT_MOVE_LAYER       = 103;
	public final static int MAP_EVENT_CHANGELEGEND     = 104;
	public final static int MAP_EVENT_CAPTURE_FEATURE  = 105;
	
	public final static int MAP_EVENT_ADD_FEATURE      = 106;
	public final static int MAP_EVENT_EDIT_FEATURE     = 107; 
	public final static int MAP_EVENT_DELETE_FEATURE   = 108;
	public final static int MAP_EVENT_MOVE_FEATURE     = 109;
	public final static int MAP_EVENT_UNDOREDO         = 110;
	
	
	/** the event type*/
	private int	  eventType = -1;
	/** who fired the event*/
	private Object source = null;
	/** a layer, associated with this event*/
	private int layerIndex = -1;
	/** a string, which describes the event*/
	private String eventDescr = null;
	/**
	* Constructor - creates a new MapEvent with the specified parameter
	* @param _eventType - the event type
	*/
	public MapEvent(int _eventType)
	{
		this.eventType = _eventType;
	}
	/**
	* Constructor - creates a new MapEvent with the specified parameters
	* @param _eventType - the event type
	* @param _layerIndex - the index of the layer, associated with the MapEvent
	*/
	public MapEvent(int _eventType, int _layerIndex)
	{
		this.eventType = _eventType;
		this.layerIndex = _layerIndex;
	}
	/**
	* Constructor - creates a new MapEvent with the specified parameters
	* @param _eventType - the event type
	* @param _source - who generated the event
	* @param _layerIndex - the index of the layer, associated with the MapEvent
	*/
	public MapEvent(int _eventType, Object _source, int _layerIndex)
	{
		this.eventType = _eventType;
		this.source    = _source;
		this.layerIndex= _layerIndex;
	}
	
	/**
	* Constructor - creates a new MapEvent with the specified parameters
	* @param _eventType - the event type
	* @param _source - who generated the event
	* @param _layerIndex - the index of the layer, associated with the MapEvent
	* @param _eventDescr - a string, which describes the event
	*/
	public MapEvent(int _eventType, Object _source, int _layerIndex, String _eventDescr)
	{
		this.eventType  = _eventType;
		this.source     = _source;
		this.layerIndex = _layerIndex;
		this.eventDescr = _eventDescr;
	}
	
	public int getEventType() {
		return this.eventType;
	}
	
	public Object getSource() {
		return this.source;
	}

	public int getLayerIndex() {
		return this.layerIndex;
	}

	/**
	 * @return the eventDescr
	 */
	public String getEventDescr() {
		return eventDescr;
	}
	
	//
	// implementation of starndard methods
	//
	
	@Override
	public String toString() {
		// Gives the numeric type, not a constant name; source is left out and the description only
		// appears when it is set.
		String str = "MapEvent: type is " + this.eventType;
		str += ", layer index is " + this.layerIndex;
		if (this.eventDescr != null)
			str += ", event description: " + this.eventDescr;
		str += ".";
		return str;
	}
	
	/**
	 * This method returns parameters of the MapEvent as HashMap
	 * @return Request parameter names:values pairs
	 */
	public HashMap<String, String> getEventParamsAsMap()
	{
		// A null, empty or blank description gives null, never an empty map, so callers must check
		// for null.
		if (this.eventDescr != null && this.eventDescr.trim().length() > 0)
		{
			String[] params = this.eventDescr.split(";"); 
			HashMap<String, String> mapParams = new HashMap<String, String>();
			for (String param : params)
			{
				if (param != null && param.trim().length() > 0)
				{
					// Only the first two parts are kept, so "a=b=c" maps a to b and "flag" with no
					// '=' is dropped; keys and values are not trimmed, so "a = 1" keys on "a ".
					String[] arr = param.split("=");
					if (arr != null && arr.length >= 2)
					{
						// A repeated key keeps the value of its last occurrence.
						mapParams.put(arr[0], arr[1]);
					}
				}
			}
			
			// A description with no usable pair, such as ";;", also yields null rather than an
			// empty map.
			if (mapParams.size() <= 0)
				return null;
			
			return mapParams;
		}
		
		return null;
	}	
}
// end of MapEvent.java
