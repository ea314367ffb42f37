package zaltafen.yt.fdt;

import java.util.ArrayList;
import java.util.List;

/**
 * One chip of a lift's firmware list: firmware type (fdt_mot.spec), chip name and the MOT
 * version(s) for it. VersionModel.getFdtList fills one version per chip; MotList1Adapter shows
 * the versions as a nested list.
 */
public class MotUtil {
	private String type;
	private String chip;
	private List<String> mot = new ArrayList<>();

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

	public List<String> getMot() {
		return mot;
	}

	/** Sets the chip's single version. */
	public void setMot(String mot) {
		this.mot = new ArrayList<>();
		this.mot.add(mot);
	}

	public void setMot(List<String> mot) {
		this.mot = mot == null ? new ArrayList<String>() : mot;
	}
}
