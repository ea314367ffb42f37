package com.fenvoto.mpua.entity;

/**
 * One name/content cell of the 2:3 info grid (Info23Adapter). The name may hold HTML markup.
 */
public class Info23Entity extends Info11Entity {
}
