package zaltafen.yt.fdt;

/**
 * One row of FdtCheckActivity's firmware list: firmware type (fdt_mot.spec), chip name and its
 * target version.
 */
public class Mot2Util {
	private String type;
	private String chip;
	private String mot;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getChip() {
		return chip;
	}

	public void setChip(String chip) {
		this.chip = chip;
	}

	public String getMot() {
		return mot;
	}

	public void setMot(String mot) {
		this.mot = mot;
	}
}
