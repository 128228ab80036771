/*
 * Mutable static settings shared across the SDK: server addresses, account-opening service
 * credentials and runtime options. Non-final fields start as null, 0 or their given default until
 * code assigns them. The final FAT, UAT and PRO groups hold per-environment values to choose from.
 */
package com.pingan.paphone;

/**
 * 全局常量与运行时参数
 */
public class GlobalConstants {

    /** 配置服务地址，由 PAKHVideoSdk.setEnv 按环境设置 */
    public static String SERVICE_URL;
    public static String serverPath;
    public static String MCP_URL_PRE;
    public static String Connected_Video_Flag_URL;

    /** 开户服务（渠道验证、挂断记录），按环境区分 */
    public static String OPENACC_APP_ID;
    public static String OPENACC_APP_SECRET;
    public static String OPENACC_CHECK_CHANNEL_URL;
    public static String OPENACC_SAVE_HANGUP_URL;

    /**
     * Each environment group gives an app id, a secret, a channel-check address and a hang-up
     * address, matching the four non-final OPENACC fields.
     */
    public static final String OPENACC_APP_ID_FAT = "openacc_fat";
    public static final String OPENACC_APP_SECRET_FAT = "fat-secret-30074";
    public static final String OPENACC_CHECK_CHANNEL_URL_FAT = "http://fat.example:30074/openacc/checkChannel";
    public static final String OPENACC_SAVE_HANGUP_URL_FAT = "http://fat.example:30074/openacc/saveHangup";

    public static final String OPENACC_APP_ID_UAT = "openacc_uat";
    public static final String OPENACC_APP_SECRET_UAT = "uat-secret";
    public static final String OPENACC_CHECK_CHANNEL_URL_UAT = "https://openacc-uat.example/openacc/checkChannel";
    public static final String OPENACC_SAVE_HANGUP_URL_UAT = "https://openacc-uat.example/openacc/saveHangup";

    public static final String OPENACC_APP_ID_PRO = "openacc_pro";
    public static final String OPENACC_APP_SECRET_PRO = "pro-secret";
    public static final String OPENACC_CHECK_CHANNEL_URL_PRO = "https://openacc-prod.example/openacc/checkChannel";
    public static final String OPENACC_SAVE_HANGUP_URL_PRO = "https://openacc-prod.example/openacc/saveHangup";

    /** 视频流水号缓存地址，按环境区分 */
    public static String serverPathLocal;
    public static final String serverPathLocal_FAT = "http://fat.example:30074/oas/saveVideoflowSN";
    public static final String serverPathLocal_UAT = "https://m-uat.example/oas/saveVideoflowSN";
    public static final String serverPathLocal_PRO = "https://m-prod.example/oas/saveVideoflowSN";

    /** 业务类型 1 开户 2 保单 */
    public static int BUSINESS_TYPE = 1;
    /** 拍照上传方式 1 新架构 0 老架构 */
    public static String Real_Carmera_Type = "0";
    public static String SERVICE_URL_TYPE = "0";
    /** queryConfig 取得的配置 */
    public static String configJson;
    /**
     * Upload size target in kilobytes for PictureUtils; 0, the default, turns off its quality
     * reduction.
     */
    public static int picompressionMin;
    public static String screenshotsType;
    public static String user_id;

    /** TalkingData 事件是否写入本地日志 */
    public static boolean talkingDataLog = false;
}
