package kr.e777.UB500DVR.vo.Frimware;

/**
 * One file the firmware server offers: its download URL, its version and the file name it is
 * stored under.
 */
public class ResTosFrimware {
	private String url;
	private String ver;
	private String file;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
