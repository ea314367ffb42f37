package com.garrilin.step.model.bean;

import java.util.LinkedHashMap;

/**
 * 请求参数的基类，按请求参数的添加顺序保存
 */
public class Request extends LinkedHashMap<String, Object> {

}
