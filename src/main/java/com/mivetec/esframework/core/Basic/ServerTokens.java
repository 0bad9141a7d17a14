/*
 * Holds server-side ID tokens; a group's token is its ID with "_" in front, so "g1" gives "_g1".
 */
package com.mivetec.esframework.core.Basic;

class ServerTokens {
    static String GROUP_PREFIX = "_";

    static String DEFAULT_DEST_USER_ID = "_0";

    public static String GetServerTokenFromGroupID(String groupID) {
        return GROUP_PREFIX + groupID;
    }
}
