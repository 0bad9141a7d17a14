/*
 * Static settings: enabled is always true because it parses the literal "true". legacyPackageName
 * holds the same string as packageName. The format version is 1 and the version name is "1.0".
 */
package com.mivetec.config;

public final class FrameworkConstants {
    
    public static final boolean enabled = Boolean.parseBoolean("true");
    
    /**
     * 框架包名
     */
    public static final String packageName = "com.example.framework";
    
    /**
     * @deprecated 使用 {@link #packageName} 替代
     */
    @Deprecated
    public static final String legacyPackageName = "com.example.framework";
    
    public static final String debugTag = "debug";
    
    /**
     * 空值
     */
    public static final String emptyValue = "";
    
    /**
     * 版本代码
     */
    public static final int formatVersion = 1;

    /**
     * 版本号
     */
    public static final String versionName = "1.0";

}
