/*
 * Serializable marker record with an id, title, description and icon id, optionally tied to a
 * Topic and an owner id. Fields are filled by the four-argument constructor or by setters.
 */
package com.dorbevia.manager.model;

import java.io.Serializable;

public class Marker implements Serializable{
	
	private long markerId;
	private String title;
	private String description;
	/**
	 * Not transient, so serializing a marker also writes this Topic and every object reachable
	 * from it, such as its children, parent and links.
	 */
	private Topic topic;
	private long ownerId;
	private int iconId;
		
	/**
	 * Leaves every field at its default: zero ids and null strings and topic.
	 */
	public Marker() {
		
	}
	
	/**
	 * Sets the id, title, description and icon id only; topic stays null and ownerId stays 0 until
	 * their setters are called.
	 */
	public Marker(long markerId,String title,String description,int iconId) {
		this.markerId = markerId;
		this.title = title;
		this.iconId = iconId;
		this.description = description;
	}	
		
	public String getDescription(){
		return description;
	}
	
	public long getMarkerId(){
		return markerId;
	}
	
	public long getOwnerId(){
		return ownerId;		
	}
	
	public String getTitle(){
		return title;
	}
	
	public Topic getTopic(){
		return topic;		
	}
	
	public int getIconId() {
		return iconId;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public void setMarkerId(long markerId){
		this.markerId = markerId;		
	}
	
	public void setOwnerId(long ownerId){
		this.ownerId = ownerId;		
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setTopic(Topic topic){
		this.topic = topic;
	}		
	
	public void setIconId(int iconId) {
		this.iconId = iconId;
	}	
	
}
