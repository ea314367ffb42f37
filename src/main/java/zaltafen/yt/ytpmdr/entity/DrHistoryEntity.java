package zaltafen.yt.ytpmdr.entity;

/**
 * One fault-history record of the XDR board (registers 2300/2301). data is the raw record as
 * read; the other text fields are decoded from it by DrRecordActivity.parseInfo. record_data,
 * record_cnt and record_time are what DrFaultModel.saveRecord stores in dr_record.
 */
public class DrHistoryEntity {

	private String data;//原始记录
	private String code;//故障码/警告码
	private String code_name;//"故障码"或"警告码"
	private String time;//发生时间
	private String position;//当前位置
	private String direction;//运行方向
	private String mode;//模式
	private String state;//开关门状态
	private String record_data;//保存用原始记录
	private String record_cnt;//记录序号
	private String record_time;//读取时间

	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getCode_name() {
		return code_name;
	}
	public void setCode_name(String code_name) {
		this.code_name = code_name;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getRecord_data() {
		return record_data;
	}
	public void setRecord_data(String record_data) {
		this.record_data = record_data;
	}
	public String getRecord_cnt() {
		return record_cnt;
	}
	public void setRecord_cnt(String record_cnt) {
		this.record_cnt = record_cnt;
	}
	public String getRecord_time() {
		return record_time;
	}
	public void setRecord_time(String record_time) {
		this.record_time = record_time;
	}
}
