/*
 * Defines the contract through which the SDK reports outcomes to its host. An implementer supplies
 * onCallback, which receives an event type from the EVENT_ constants (101 to 122) and a JSONObject
 * carrying that event's data. The other constants are result codes grouped by operation, and
 * several groups reuse 1 for success and 2 for failure, so a code has meaning only together with
 * the event type it arrived with. Each operation's specific codes sit in their own numeric band:
 * for example, initialization uses 1001 to 1031, and the 11xxx range is split by hundreds between
 * quick scene, nearby POI and authorization codes. As interface fields these are implicitly public
 * static final compile-time constants, so callers inline the values and must be recompiled if a
 * number changes.
 */
package com.lorleza.geek.sdk;

import org.json.JSONObject;

/**
 * SDK回调基础接口
 */
public interface BaseGeekCallback {

    /**
     * Generic success value. Every group here that defines a success constant also gives it the
     * value 1, including the initialization, nearby POI, order URL, filter rule, upload log, key
     * query, authorization and release groups. A handler can therefore test for success by
     * comparing with 1 once it knows the event type.
     */
    int RESULT_SUCCESS = 1;

    /**
     * Generic failure value. The plain failure constants of the init, scene, POI, order URL,
     * filter rule, upload log and key groups also equal 2. A group's specific failures use other
     * numbers, such as 1005 for a network failure during init. A handler that treats only 2 as
     * failure would therefore let 1005 pass as neither success nor failure; testing for 1 is the
     * reliable split.
     */
    int RESULT_FAILED = 2;

    /** 初始化结果码 */
    // 成功
    int INIT_RESULT_SUCCESS = 1;
    // 失败
    int INIT_RESULT_FAILED = 2;
    // 注册过期
    int INIT_RESULT_REGISTER_EXPIRED = 1001;
    // 需要注册
    int INIT_RESULT_REQUIRE_REGISTER = 1002;
    // 鉴权失败
    int INIT_RESULT_AUTHENTICATION_FAILED = 1003;
    // 服务器拒绝
    int INIT_RESULT_SERVER_REFUSED = 1004;
    // 网络通信失败
    int INIT_RESULT_COMMUNICATE_NETWORK_FAILED = 1005;
    // 服务器通信超时
    int INIT_RESULT_COMMUNICATE_SERVER_TIMEOUT = 1006;
    // 服务器通信错误
    int INIT_RESULT_COMMUNICATE_SERVER_ERROR = 1007;
    // 无网络
    int INIT_RESULT_COMMUNICATE_SERVER_NO_NETWORK = 1008;
    // 校验失败
    int INIT_RESULT_VERIFICATION_FAILED = 1009;
    // token不匹配
    int INIT_RESULT_TOKEN_MISMATCH = 1010;
    // 无有效期
    int INIT_RESULT_NO_LIFETIME = 1011;
    // 参数不匹配
    int INIT_RESULT_PARAMETERS_MISMATCH = 1012;
    // 重定向失败
    int INIT_RESULT_REDIRECT_FAILED = 1013;
    // 内部存储错误
    int INIT_RESULT_INTERNAL_STORAGE_ERROR = 1014;
    // 会话过期
    int INIT_RESULT_SESSION_EXPIRED = 1015;
    // 未知返回码
    int INIT_RESULT_UNKNOWN_RETURN_CODE = 1016;
    // context为空
    int INIT_RESULT_CONTEXT_NULL = 1017;
    // uid为空
    int INIT_RESULT_UID_NULL = 1018;
    // 未找到token
    int INIT_RESULT_TOKEN_NOT_FOUND = 1019;
    // 参数JSON为空
    int INIT_RESULT_PARAMS_JSON_NULL = 1020;
    // 已注册
    int INIT_RESULT_REGISTERED = 1021;
    // 正在注册，请等待
    int INIT_RESULT_REGISTERING = 1022;
    // 内部初始化异常
    int INIT_RESULT_HANDLER_INIT_EXCEPTION = 1023;
    // IMEI为空
    int INIT_RESULT_IMEI_IS_NULL = 1024;
    // 云端URL为空
    int INIT_RESULT_URL_IS_NULL = 1025;
    // AndroidId为空
    int INIT_RESULT_ANDROID_ID_IS_NULL = 1026;
    // OAID为空
    int INIT_RESULT_OAID_IS_NULL = 1027;
    // 正在release
    int INIT_RESULT_RELEASING = 1028;
    //GEEK云端Client为空
    int INIT_RESULT_GEEK_CLOUD_CLIENT_IS_NULL = 1029;
    //场景功能停止
    int INIT_RESULT_GEEK_SCENE_FUNCTION_STOP = 1030;
    //ACCESS_KEY为空
    int INIT_RESULT_ACCESS_KEY_IS_NULL = 1031;

    /** 离开商铺结果码 */
    // 成功
    int LEAVE_SHOP_RESULT_SUCCESS = 1;

    /** 获取场景结果码 */
    int GET_SCENE_RESULT_SUCCESS = 1;
    // 失败
    int GET_SCENE_RESULT_FAILED = 2;
    // 服务器错误code
    int GET_SCENE_RESULT_SERVER_ERROR = 3001;
    // 数据为空
    int GET_SCENE_RESULT_DATA_EMPTY = 3002;
    // json解析异常
    int GET_SCENE_RESULT_PARSE_EXCEPTION = 3003;
    // 网络异常
    int GET_SCENE_RESULT_NETWORK_EXCEPTION = 3004;
    // AP列表为空
    int GET_SCENE_RESULT_AP_LIST_EMPTY = 3005;
    // 匹配缓存数据失败
    int GET_SCENE_RESULT_FAIL_TO_MATCH_CACHE_DATA = 3006;
    // 停止开始识别
    int GET_SCENE_RESULT_STOP_TO_START_RECOGNITION = 3007;
    // 过滤常驻数据后没有数据
    int GET_SCENE_RESULT_WITHOUT_DATA_AFTER_FILTER_RESIDENT_DATA = 3008;
    // wifi热点Level过差
    int GET_SCENE_RESULT_AP_LEVEL_BAD = 3009;
    // 过滤错误数据后没有数据
    int GET_SCENE_RESULT_WITHOUT_DATA_AFTER_FILTER_ERROR_DATA = 3010;
    // 不符合识别逻辑
    int GET_SCENE_RESULT_NOT_MEET_RECOGNITION_LOGIC = 3011;
    // 下载类型一数据失败
    int GET_SCENE_RESULT_FAIL_TO_DOWNLOAD_DATA_TYPE_ONE = 3012;
    // 下载类型二数据失败
    int GET_SCENE_RESULT_FAIL_TO_DOWNLOAD_DATA_TYPE_TWO = 3013;
    // 未移动导致失败
    int GET_SCENE_RESULT_FAIL_TO_NOT_MOVE = 3014;
    // 过滤不必要数据后没有数据
    int GET_SCENE_RESULT_WITHOUT_DATA_AFTER_FILTER_UNNECESSARY_DATA = 3015;

    /** 快速获取场景结果码 */
    // 服务器错误code
    int QUICK_SCENE_RESULT_SERVER_ERROR = 11006;
    // 数据为空
    int QUICK_SCENE_RESULT_DATA_EMPTY = 11007;
    // json解析异常
    int QUICK_SCENE_RESULT_PARSE_EXCEPTION = 11008;

    /** 查询附近POI结果码 */
    //查询附近POI成功
    int QUERY_NEARBY_POI_SUCCESS = 1;
    //查询附近POI失败
    int QUERY_NEARBY_POI_FAILED = 2;
    //正在请求附近POI
    int QUERY_NEARBY_POI_REQUESTING = 11301;
    //json解析异常
    int QUERY_NEARBY_POI_PARSE_EXCEPTION = 11302;
    //附近无POI
    int QUERY_NEARBY_POI_NOT_FOUND = 11303;
    //网络异常
    int QUERY_NEARBY_POI_NETWORK_EXCEPTION = 11304;
    //接口异常
    int QUERY_NEARBY_POI_EXCEPTION = 11305;
    //请求过于频繁
    int QUERY_NEARBY_POI_REQUEST_TOO_OFTEN = 11306;
    //需要重新注册
    int QUERY_NEARBY_POI_REQUIRE_REGISTER = 11307;

    /** 查询order URL结果码 */
    int QUERY_ORDER_URL_RESULT_SUCCESS = 1;
    /**
     * Plain failure for the order URL query, whose specific codes run from 6001 to 6006. Two of
     * them are preconditions rather than errors. 6005 means initialization has not happened yet.
     * 6006 means a query is already running, so a second request made meanwhile is answered with
     * this code instead of starting a new query.
     */
    int QUERY_ORDER_URL_RESULT_FAILED = 2;
    // 服务器错误code
    int QUERY_ORDER_URL_RESULT_SERVER_ERROR = 6001;
    // 数据为空
    int QUERY_ORDER_URL_RESULT_DATA_EMPTY = 6002;
    // json解析异常
    int QUERY_ORDER_URL_RESULT_PARSE_EXCEPTION = 6003;
    // 网络异常
    int QUERY_ORDER_URL_RESULT_NETWORK_EXCEPTION = 6004;
    // 需要初始化
    int QUERY_ORDER_URL_RESULT_REQUIRE_INIT = 6005;
    // 正在查询
    int QUERY_ORDER_URL_RESULT_QUERYING_ORDER_URL = 6006;

    // 查询过滤规则结果码
    int QUERY_FILTER_RULE_RESULT_SUCCESS = 1;
    /**
     * Plain failure for the filter rule query. Its specific codes 7001 to 7006 follow the same
     * last-digit layout as the order URL codes: 1 server error, 2 empty data, 3 JSON parse
     * exception, 4 network exception, 5 initialization required, 6 already running. For example, a
     * network error is reported as 6004 for an order URL query and 7004 here, so the last digit
     * alone does not identify the operation.
     */
    int QUERY_FILTER_RULE_RESULT_FAILED = 2;
    // 服务器错误code
    int QUERY_FILTER_RULE_RESULT_SERVER_ERROR = 7001;
    // 数据为空
    int QUERY_FILTER_RULE_RESULT_DATA_EMPTY = 7002;
    // json解析异常
    int QUERY_FILTER_RULE_RESULT_PARSE_EXCEPTION = 7003;
    // 网络异常
    int QUERY_FILTER_RULE_RESULT_NETWORK_EXCEPTION = 7004;
    // 需要初始化
    int QUERY_FILTER_RULE_RESULT_REQUIRE_INIT = 7005;
    // 正在查询
    int QUERY_FILTER_RULE_RESULT_RUNNING = 7006;

    // 查询过滤规则版本结果码
    int QUERY_FILTER_RULE_VERSION_RESULT_SUCCESS = 1;
    /**
     * Plain failure for the filter rule version query, with specific codes 8001 to 8006 in the
     * same last-digit layout as the 6xxx and 7xxx groups. The version query has its own event
     * type, 108, distinct from 107 for the rule query itself. The distinct 8xxx band still lets a
     * specific code be told apart even when it is read without its event.
     */
    int QUERY_FILTER_RULE_VERSION_RESULT_FAILED = 2;
    // 服务器错误code
    int QUERY_FILTER_RULE_VERSION_RESULT_SERVER_ERROR = 8001;
    // 数据为空
    int QUERY_FILTER_RULE_VERSION_RESULT_DATA_EMPTY = 8002;
    // json解析异常
    int QUERY_FILTER_RULE_VERSION_RESULT_PARSE_EXCEPTION = 8003;
    // 网络异常
    int QUERY_FILTER_RULE_VERSION_RESULT_NETWORK_EXCEPTION = 8004;
    // 需要初始化
    int QUERY_FILTER_RULE_VERSION_RESULT_REQUIRE_INIT = 8005;
    // 正在查询
    int QUERY_FILTER_RULE_VERSION_RESULT_RUNNING = 8006;

    //查询附近POI URL结果码
    int QUERY_NEARBY_POI_URL_RESULT_SUCCESS = 1;

    /** 上传日志结果码 */
    int UPLOAD_LOG_RESULT_SUCCESS = 1;
    /**
     * Plain failure for log upload, whose specific codes start at 100001. Three of them cover
     * cases where nothing is sent: 100003 when there is no log to upload, 100004 when logging is
     * switched off, and 100005 when the log file path is null. 100002 reports an upload already in
     * progress, and 100001 covers an exception during upload.
     */
    int UPLOAD_LOG_RESULT_FAILED = 2;
    // 上传日志异常
    int UPLOAD_LOG_RESULT_EXCEPTION = 100001;
    // 正在上传日志
    int UPLOAD_LOG_RESULT_OPERATING = 100002;
    // 没有日志可上传
    int UPLOAD_LOG_RESULT_LOG_EMPTY = 100003;
    // 日志开关关闭
    int UPLOAD_LOG_RESULT_LOG_SWITCH_DISABLE = 100004;
    // 日志文件路径为空
    int UPLOAD_LOG_RESULT_FILE_PATCH_NULL = 100005;

    //查询AES密钥结果
    int QUERY_AES_KEY_RESULT_SUCCESS = 1;
    /**
     * Plain failure for the key query. Its specific codes 30001 to 30006 name the stage that
     * failed: RSA decryption, the format of the decrypted data, its time field's format or value,
     * no usable key being available, and a bad random value.
     */
    int QUERY_AES_KEY_RESULT_FAILED = 2;
    //rsa解密异常
    int QUERY_AES_KEY_RESULT_RSA_DEC_FAIL = 30001;
    //解密后格式异常
    int QUERY_AES_KEY_RESULT_DATA_FORMAT_ERR = 30002;
    //解密后时间格式异常
    int QUERY_AES_KEY_RESULT_DATA_TIME_FORMAT_ERR = 30003;
    //解密后时间异常
    int QUERY_AES_KEY_RESULT_DATA_TIME_ERR = 30004;
    //无有效密钥
    int QUERY_AES_KEY_RESULT_NO_AES_KEY = 30005;
    //随机数异常
    int QUERY_AES_KEY_RESULT_DATA_RANDOM_KEY_ERR = 30006;

    /** 查询场景结果码 */

    //需要初始化
    int QUERY_SCENE_RESULT_REQUIRE_INIT = 12001;
    //正在定位
    int QUERY_SCENE_RESULT_LOCATING = 12002;
    //定位失败
    int QUERY_SCENE_RESULT_FAILED = 12003;
    //不在围栏内
    int QUERY_SCENE_RESULT_OUTSIDE_FENCE = 12004;
    //坐标异常
    int QUERY_SCENE_RESULT_COORDINATE_ANOMALY = 12005;
    //基站信息未缓存
    int QUERY_SCENE_RESULT_CELL_NOT_CACHE = 12006;
    //基站常驻
    int QUERY_SCENE_RESULT_CELL_RESIDENT = 12007;
    //基站信息为空
    int QUERY_SCENE_RESULT_CELL_EMPTY = 12008;
    //传入参数异常
    int QUERY_SCENE_RESULT_PARAMETER_WRONG = 12009;
    //定位请求中
    int QUERY_SCENE_RESULT_LOCATION_REQUESTING = 12010;
    //处于限制时间中
    int QUERY_SCENE_RESULT_ISINLIMITPERIOD = 12011;
    //已识别其他场景
    int QUERY_SCENE_RESULT_OTHER_SCENE_RECOGNIZED = 12012;


    /** 检查权限结果码 */
    int CHECK_AUTHORIZATION_SUCCESS = 1;
    //context为空
    int CHECK_AUTHORIZATION_CONTEXT_NULL = 11401;
    //JSONObject为空
    int CHECK_AUTHORIZATION_JSON_NULL = 11402;
    //正在检查
    int CHECK_AUTHORIZATION_CHECKING = 11403;
    //文件存储路径为空
    int CHECK_AUTHORIZATION_FILE_PATH_NULL = 11404;
    //未读到场景配置
    int CHECK_AUTHORIZATION_SCENE_CONFIG_NULL = 11405;
    //已检测过权限，通过检查
    int CHECK_AUTHORIZATION_ALREADY_SUCCESSFUL = 11406;

    /** OPEN CHANNEL */
    // 缺少包名
    int OPEN_CHANNEL_MISSING_PACKAGE_NAME = 20200;
    // 缺少安全码
    int OPEN_CHANNEL_MISSING_SECURITY_CODE = 20201;
    // 读取OPEN CHANNEL配置失败
    int OPEN_CHANNEL_FAILED_TO_READ_CONFIG = 20202;
    // ACCESS KEY非法
    int OPEN_CHANNEL_ACCESS_KEY_INVALID = 20203;
    // 包名非法
    int OPEN_CHANNEL_PACKAGE_NAME_INVALID = 20204;
    // 安全码非法
    int OPEN_CHANNEL_SECURITY_CODE_INVALID = 20205;
    // OPEN CHANNEL配额过期
    int OPEN_CHANNEL_QUOTA_EXPIRED = 20206;
    // OPEN CHANNEL配额用完
    int OPEN_CHANNEL_QUOTA_CONSUMED_FINISH = 20207;
    // OPEN CHANNEL配额消耗失败
    int OPEN_CHANNEL_FAILED_TO_CONSUME_QUOTA = 20208;
    // 缺少ACCESS KEY
    int OPEN_CHANNEL_MISSING_ACCESS_KEY = 20209;

    /**
     * MOCK
     */
    //未开始
    int MOCK_NO_START = 200000;
    //已开始
    int MOCK_STARTED = 200001;
    //启动中
    int MOCK_STARTING = 200002;
    //等待下一步
    int MOCK_WAIT_FOR_NEXT = 200003;
    //结束
    int MOCK_END = 200004;
    //停止
    int MOCK_STOP = 200005;

    /**
     * SDK资源释放结果
     */
    int RELEASE_RESULT_SUCCESS = 1;


    /**
     * 初始化SDK
     */
    int EVENT_SDK_INIT = 101;

    /**
     * 常驻店铺
     */
    int EVENT_SDK_RESIDENT_SHOP = 102;

    /**
     * 离开店铺
     */
    int EVENT_SDK_LEAVE_SHOP = 103;

    /**
     * 连接WiFi
     */
    int EVENT_SDK_CONNECT_WIFI = 104;

    /**
     * 查询order URL
     */
    int EVENT_SDK_QUERY_ORDER_URL = 106;

    /**
     * 查询过滤规则
     */
    int EVENT_SDK_QUERY_FILTER_RULE = 107;

    /**
     * 查询过滤规则version
     */
    int EVENT_SDK_QUERY_FILTER_RULE_VERSION = 108;
    /**
     * 查询附近POI URL
     */
    int EVENT_SDK_QUERY_NEARBY_POI_URL = 109;

    /**
     * 上报日志
     */
    int EVENT_SDK_UPLOAD_LOG = 110;

    //根据指纹查询场景
    int EVENT_SDK_QUERY_SCENE_BY_FINGERPRINT = 111;

    //查询场景
    int EVENT_SDK_QUERY_SCENE = 112;

    //查询附近POI
    int EVENT_SDK_QUERY_NEARBY_POI = 113;

    //权限检查
    int EVENT_SDK_CHECK_AUTHORIZATION = 114;

    //后台初始化
    int EVENT_SDK_BACKGROUND_INIT = 115;

    //SDK资源释放
    int EVENT_SDK_RELEASE = 116;

    //清除uuid
    int EVENT_SDK_CLEAR_UUID = 118;

    //查询多个附近POI
    int EVENT_SDK_MULTI_QUERY_NEARBY_POI = 119;

    //SDK事件
    int EVENT_SDK_EVENT = 120;

    //MOCK
    int EVENT_SDK_MOCK = 121;

    //OPEN CHANNEL
    int EVENT_OPEN_CHANNEL = 122;


    /**
     * 回调接口事件
     *
     * @param type 回调类型
     * @param obj  回调参数封装到JSONObject中
     *
     */
    void onCallback(int type, JSONObject obj);
}
