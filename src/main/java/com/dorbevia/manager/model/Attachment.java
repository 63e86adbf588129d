/*
 * Plain data holder for an attachment's title, size, storage path, MIME type and creation time.
 * Values are written through setters and read back unchanged, with no validation or conversion.
 */
package com.dorbevia.manager.model;

public class Attachment {

	private long createdTime;
	public long getCreatedTime() {
		return createdTime;
	}
	public String getTitle() {
		return title;
	}
	private long size;
	private String title;
	private String path;
	private String mimeType;
	
	public long getSize(){
		return size;
	}
	public String getPath(){
		return path;
	}
	public String getMimeType(){
		return mimeType;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	public void setCreatedTime(long createdTime){
		this.createdTime = createdTime;
	}
	public void setSize(long size){
		this.size = size;
	}
	public void setPath(String path){
		this.path = path;
	}
	public void setMimeType(String mimeType){
		this.mimeType = mimeType;
	}
}
