/*
 * Mutable holder for a working-state display item: a name, two integer sizes and an image resource
 * id, set and read through plain accessors with no validation.
 */
package zaltafen.yt.ytpmdr.entity;

public class DrLightEntity {

	private String name;//工作状态名称
	private int tvSize;
	private int ivSize;
	private int ivResource;//工作状态图片

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getTvSize() {
		return tvSize;
	}
	public void setTvSize(int tvSize) {
		this.tvSize = tvSize;
	}
	public int getIvSize() {
		return ivSize;
	}
	public void setIvSize(int ivSize) {
		this.ivSize = ivSize;
	}
	public int getIvResource() {
		return ivResource;
	}
	public void setIvResource(int ivResource) {
		this.ivResource = ivResource;
	}

	
}
