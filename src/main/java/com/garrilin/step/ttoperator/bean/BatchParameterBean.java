/*
 * Holds a whole board configuration in two shapes: grouped fields that Gson binds through the
 * SerializedName annotations, and one flat key-to-value map. convert() flattens the groups into an
 * ordered map, and parseMap() sorts a flat map back into the groups by key prefix. Both directions
 * use the text forms "start-end" for time slots and "start/end" for validity. convert() needs
 * every field set and validity non-null; parseMap() sets every field, but validity is null when
 * the map has no Validity_time.
 */
package com.garrilin.step.ttoperator.bean;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BatchParameterBean {
    /**
     * parseMap() puts every key starting with F or M here, with its value truncated to an int.
     */
    @SerializedName("F参数")
    private Map<String, Integer> parameter;

    @SerializedName("电梯编号")
    private String elevatorNo;

    @SerializedName("主板时间")
    private String boardTime;

    @SerializedName("主板有效期")
    ValidityBean validity;
    @SerializedName("楼层显示")
    Map<String, String> displayFloors;
    /**
     * Input port remaps, filled by parseMap() from keys starting with X; portY below takes keys
     * starting with Y.
     */
    @SerializedName("主板输入端口重定义")
    Map<String, Integer> portX;
    @SerializedName("主板输出端口重定义")
    Map<String, Integer> portY;
    /**
     * Each slot becomes a single map key in convert().
     */
    @SerializedName("时间段服务层")
    private List<ServerBean> servers;
    /**
     * Filled from keys starting with Adjust, with values kept as text.
     */
    @SerializedName("平层微调")
    private Map<String, String> microValues;

    public BatchParameterBean() {

    }

    public void setParameter(Map<String, Integer> parameter) {
        this.parameter = parameter;
    }

    public void setElevatorNo(String elevatorNo) {
        this.elevatorNo = elevatorNo;
    }

    public void setBoardTime(String boardTime) {
        this.boardTime = boardTime;
    }

    public void setValidity(ValidityBean validity) {
        this.validity = validity;
    }

    public void setDisplayFloors(Map<String, String> displayFloors) {
        this.displayFloors = displayFloors;
    }

    public void setPortX(Map<String, Integer> portX) {
        this.portX = portX;
    }

    public void setPortY(Map<String, Integer> portY) {
        this.portY = portY;
    }

    public void setServers(List<ServerBean> servers) {
        this.servers = servers;
    }

    public void setMicroValues(Map<String, String> microValues) {
        this.microValues = microValues;
    }

    public Map<String, Integer> getParameter() {
        return parameter;
    }

    public String getElevatorNo() {
        return elevatorNo;
    }

    public String getBoardTime() {
        return boardTime;
    }

    public ValidityBean getValidity() {
        return validity;
    }

    public Map<String, String> getDisplayFloors() {
        return displayFloors;
    }

    public Map<String, Integer> getPortX() {
        return portX;
    }

    public Map<String, Integer> getPortY() {
        return portY;
    }

    public List<ServerBean> getServers() {
        return servers;
    }

    public Map<String, String> getMicroValues() {
        return microValues;
    }

    /**
     * Keys come out in insertion order: parameters, board time, display floors, lift number, micro
     * values, input ports, output ports, time slots, then the two validity keys. A key that is put
     * twice keeps its first position but takes the later value. A null group or a null validity
     * makes this throw NullPointerException, because the copy constructor, putAll and
     * validity.isOpen() all dereference it.
     */
    public Map<String, Object> convert() {
        Map<String, Object> map = new LinkedHashMap<>(parameter);
        map.put("Board_SysTime", boardTime);
        map.putAll(displayFloors);
        map.put("LiftNo", elevatorNo);
        map.putAll(microValues);
        map.putAll(portX);
        map.putAll(portY);
        // For example, start 08:00 and end 18:00 give "08:00-18:00", which constructService()
        // splits again.
        for (ServerBean serverBean : servers) {
            String key = serverBean.getFloor();
            String value = serverBean.getStartTime() + "-" + serverBean.getEndTime();
            map.put(key, value);
        }
        map.put("Validity_enable", validity.isOpen() ? 1 : 0);
        String v_time = validity.getStartTime() + "/" + validity.getEndTime();
        map.put("Validity_time", v_time);
        return map;
    }

    /**
     * Deletes and recreates fileName in a fixed directory, creating the directory first if it is
     * missing. The text is encoded as UTF-8 in 1024-char slices. For 2500 chars, times is 2, so
     * the loop writes 0-1024 and 1024-2048, and the line after the loop writes the 452-char tail.
     * Exceptions are printed and swallowed.
     */
    private static void writeFile(String json, String fileName) {
        FileOutputStream fos = null;
        try {
            File dir = new File("E:/前端视频/");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, fileName);
            if (file.exists()) file.delete();
            file.createNewFile();
            fos = new FileOutputStream(file);
            int len = 1024;
            int times = json.length() / len;
            int left = json.length() % len;
            for (int i = 0; i < times; i++) {
                String t = json.substring(i * len, (i + 1) * len);
                byte[] bytes = t.getBytes(StandardCharsets.UTF_8);
                fos.write(bytes, 0, bytes.length);

            }
            byte[] bytes = json.substring(len * times).getBytes(StandardCharsets.UTF_8);
            fos.write(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void parseMap(Map<String, Object> map) {
        // Validity is read by its two fixed keys; neither key matches a prefix in the loop, so the
        // loop ignores them.
        ValidityBean validity = constructValidity(map.get("Validity_enable"), map.get("Validity_time"));
        setValidity(validity);

        Map<String, Integer> parameter = new LinkedHashMap<>();
        Map<String, Object> servers = new LinkedHashMap<>();
        Map<String, Integer> portY = new LinkedHashMap<>();
        Map<String, Integer> portX = new LinkedHashMap<>();
        Map<String, String> microAdjust = new LinkedHashMap<>();
        Map<String, String> display = new LinkedHashMap<>();


        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();

            Object value = map.get(key);
            // Numbers are truncated toward zero, so 2.9 becomes 2. Any non-numeric value leaves 0,
            // which only matters for the int-valued groups.
            int valueInt = 0;
            if (value instanceof Double) {
                valueInt = ((Double) value).intValue();

            } else if (value instanceof Float) {
                valueInt = ((Float) value).intValue();
            } else if (value instanceof Integer) {
                valueInt = (int) value;
            }

            // Prefixes are tested in this order, and each key lands in the first group that
            // matches; a key that matches none is dropped. Slot values stay raw here, and
            // constructService() later casts them to String.
            if (key.startsWith("Service")) {
                servers.put(key, value);
            } else if (key.startsWith("Y")) {
                portY.put(key, valueInt);
            } else if (key.startsWith("X")) {
                portX.put(key, valueInt);
            } else if (key.startsWith("Adjust")) {
                microAdjust.put(key, String.valueOf(value));
            } else if (key.startsWith("DisPlay")) {
                display.put(key, String.valueOf(value));
            } else if ("LiftNo".equals(key)) {
                setElevatorNo(String.valueOf(value));
            } else if ("Board_SysTime".equals(key)) {
                setBoardTime(String.valueOf(value));
            } else if (key.startsWith("F") || key.startsWith("M")) {
                parameter.put(key, valueInt);
            }
        }
        setParameter(parameter);
        setMicroValues(microAdjust);
        setDisplayFloors(display);
        setPortX(portX);
        setPortY(portY);
        setServers(constructService(servers));
    }

    /**
     * Returns null when there is no time. enable is read as a Number, so it must be a Number or
     * null; null leaves the bean's default open state.
     */
    private ValidityBean constructValidity(Object enable, Object time) {
        if (time == null) {
            return null;
        }
        System.out.println(enable);
        System.out.println(time);
        ValidityBean bean = new ValidityBean();
        if (enable != null) {
            boolean isOpen;
            // Only exactly 1 counts as open; 0, 2 or 1.5 give false.
            if (((Number) enable).doubleValue() == 1.0) {
                isOpen = true;
            } else {
                isOpen = false;
            }
            bean.setOpen(isOpen);
        }

        // time must be a String containing "/": "a/b" gives start "a" and end "b", and text
        // without a slash makes times[1] throw.
        String[] times = ((String) time).split("/");
        bean.setStartTime(times[0]);
        bean.setEndTime(times[1]);
        return bean;
    }

    /**
     * Builds one ServerBean per entry, passing the key first and then the two halves of the value
     * split on "-". Each value must be a String containing "-", otherwise the cast or times[1]
     * throws.
     */
    private List<ServerBean> constructService(Map<String, Object> map) {
        List<ServerBean> services = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            String[] times = ((String) entry.getValue()).split("-");
            services.add(new ServerBean(key, times[0], times[1]));
        }
        return services;
    }
}
