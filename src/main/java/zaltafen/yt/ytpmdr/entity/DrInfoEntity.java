package zaltafen.yt.ytpmdr.entity;

/**
 * One name/value cell of the door-drive screens (state grid, base info, pole/travel results,
 * record details). The setters only store values, with no checks.
 */
public class DrInfoEntity {

	private String name;//项目名称
	private String info;//项目内容

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
}
