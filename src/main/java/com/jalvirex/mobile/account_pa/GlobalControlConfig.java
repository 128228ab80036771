/*
 * Holds static, changeable switches: a string env and three Boolean flags that PinganAppMonitor
 * reads on every call.
 */
package com.jalvirex.mobile.account_pa;

/**
 * 全局控制配置
 */
public class GlobalControlConfig {

    public static String env = "uat_out";

    public static Boolean Is_Open_Kanyan = false;  //是否开启看雁
    public static Boolean Is_Open_TalkingData = true;  //是否开启TalkingData
    public static Boolean Is_Open_Pingan_Analysis = true;  //是否开启统计分析
}
