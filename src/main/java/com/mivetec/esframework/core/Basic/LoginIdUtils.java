/*
 * Builds and splits login IDs of the form client-type ordinal, '#', user ID, passing the system ID
 * through unchanged.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

class LoginIdUtils {

    
    /// 根据用户ID和客户端类型，组装成LoginID。同一个用户ID，可以有多个LoginID。
    

    public static String ConstructLoginID(String userID, ClientType clientType)
    {
         if (userID == null || userID.equals(Consts.SYSTEM_ID))
             return Consts.SYSTEM_ID;

         // Example: ordinal 2 and user "alice" give "2#alice". The value depends on the
         // declaration order of ClientType.
         return clientType.ordinal() + "#" + userID;
    }

    
    /// 从LoginID中，解析出一个用户ID。
    

    public static String GetUserID(String loginID)
    {
        if (loginID == null || loginID.equals(Consts.SYSTEM_ID))
            return Consts.SYSTEM_ID;

        // Splits at the first '#', so "2#a#b" yields "a#b". With no '#', indexOf returns -1 and
        // the whole string is returned.
        return loginID.substring(loginID.indexOf("#") + 1);
    }

}
