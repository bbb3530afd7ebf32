package kr.e777.UB500DVR.vo;

import java.io.Serializable;

/**
 * One recording in a list: the folder path it lives in, its file name, the date and time of its
 * event, its type letter and its camera.
 */
public class SaveListVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;
	private String name;
	private String date;
	private String time;
	private String type;
	private String camera;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCamera() {
		return camera;
	}

	public void setCamera(String camera) {
		this.camera = camera;
	}
}
