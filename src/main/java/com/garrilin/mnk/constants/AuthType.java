/*
 * Maps authorization levels to integer types 1 to 4, and converts a user level into the matching
 * AuthType.
 */
package com.garrilin.mnk.constants;

public enum AuthType {
    shakeHand(1),
    authOne(2),
    authTwo(3),
    authThree(4);

    private final int type;
    AuthType (int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }

    /**
     * Only levels 1 to 3 are accepted and they map in reverse: 1 gives type 4 (authThree), 2 gives
     * authTwo, 3 gives authOne. Anything else gives authOne, and shakeHand is never returned.
     */
    public static AuthType parseUserLevel(int userLevel) {
        if (userLevel >= (AuthType.authOne.type - 1) && userLevel <= (AuthType.authThree.type - 1)) {
            for (AuthType item : AuthType.values()) {
                if (item.type == (4 - userLevel + 1)) return item;
            }
            return authOne;
        } else {
            return authOne;
        }
    }
}
