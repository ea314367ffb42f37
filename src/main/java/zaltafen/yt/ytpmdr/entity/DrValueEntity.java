/*
 * Row model for the parameter list: name, set value, current value, unit and a tag, all fixed at
 * construction. DrParamAdapter grays rows whose tag is "0".
 */
package zaltafen.yt.ytpmdr.entity;

public class DrValueEntity {

	private String name;//项目名称
	private String system;//设置值
	private String current;//当前值
	private String unit;//单位
	private String tag;

	public DrValueEntity(String name, String system, String current,
			String unit, String tag) {
		super();
		this.name = name;
		this.system = system;
		this.current = current;
		this.unit = unit;
		this.tag = tag;
	}
	
	public String getTag() {
		return tag;
	}

	public String getName() {
		return name;
	}

	public String getSystem() {
		return system;
	}

	public String getCurrent() {
		return current;
	}

	public String getUnit() {
		return unit;
	}
	
	
}
