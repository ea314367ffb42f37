package com.fenvoto.mpua.entity;

import zaltafen.yt.ytpmdr.entity.DrLightEntity;

/**
 * Lamp cell of the Y15 screens: a name and an image state in ivResource (-1 hidden, 0 off, 1 on).
 * Same bean as the PMDR lamp entity.
 */
public class Light0Entity extends DrLightEntity {
}
