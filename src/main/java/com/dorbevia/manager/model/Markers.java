/*
 * Serializable holder for a marker list; the list is null until setMarkers is called.
 */
package com.dorbevia.manager.model;

import java.io.Serializable;
import java.util.List;

public class Markers implements Serializable{

	private List<Marker> markers;
	
	public List<Marker> getMarkers(){		
		return markers;
	}
	
	public void setMarkers(List<Marker> markers) {
		this.markers = markers;		
	}
	
}
