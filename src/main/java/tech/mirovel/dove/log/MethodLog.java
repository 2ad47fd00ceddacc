/*
 * Collects what is known about one method call: module, method name, parameters, result and
 * timing. It turns these into two multi-line log texts, startHint() for the call's start and end()
 * for its finish. The builder-style setters return this, so a caller chains them. The two public
 * factories set the start time. result(), voidResult() or errorResult() stamp the end time, and
 * end() falls back to the current time if none of them ran. One uuid is printed in both texts, so
 * matching start and end lines can be paired in the output.
 */
package tech.mirovel.dove.log;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import tech.mirovel.dove.json.JsonUtil;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.util.SystemConst;
import tech.mirovel.dove.util.ParamsEmptyChecker;
import tech.mirovel.dove.log.appender.StringAppend;
import tech.mirovel.dove.util.UUIDUtils;

/**
 * <pre>
 * Comment:MethodLog.java
 * 记录方法的耗时与开始结束调用信息
 * 能够携带额外的数据在调用结束时一并输出
 *
 * 框架代码
 *  // 构建接口调用日志输出结构
 *  MethodLog log = MethodLog.newMethodLog("其他模块")
 *          .methodName("method");
 *  try {
 *      // 记录入参
 *      // 执行方法调用
 *      // 记录出参
 *      log.result(value);
 *      return value;
 *  } catch (Exception e) {
 *      log.errorResult(e);
 *      throw e;
 *  }finally {
 *      // 输出结束调用信息
 *      CLog.e(TAG, log.end());
 *  }
 *
 * </pre>
 */
public class MethodLog {

    /** 模块名称 */
    private String moduledName;
    /** 接口调用时入参是字符串对象 */
    private String stringParam;
    /** 方法调用名称 */
    private String methodName;
    /** 方法调用入参 */
    private Map<String, Object> params;
    /** 方法调用结果 */
    private Object result;
    /** 是否打印耗时数据 */
    private boolean logTime = true;
    /** 是否打印详细结果 */
    private boolean logDetial = true;
    /** 该次方法调用标示 */
    private String uuid="";
    /** 额外输出 */
    private String extendInfo = "";

    /** 方法调用时间 */
    private long startTime;
    /** 方法返回时间 */
    private long endTime;

    /**
     * 方法记录
     */
    private MethodLog(){

        // Sets only the uuid, so startTime and endTime stay 0 on this path.
        this.uuid = UUIDUtils.createUUID();

    }
    /**
     * 接口日志输出
     * @param moduledName
     */
    private MethodLog(String moduledName){
        // Generates a fresh uuid, so each call logged this way gets its own tracking id.
        this(moduledName, UUIDUtils.createUUID());

    }

    /**
     * 方法调用日志输出
     *
     * @param moduledName 模块名称
     * @param uuid 该次方法调用标示
     */
    private MethodLog(String moduledName, String uuid){
        this.uuid = uuid;
        // The clock starts at construction, so timing covers everything from newMethodLog()
        // onward, including parameter setup.
        this.startTime = System.currentTimeMillis();
        this.moduledName = moduledName;
        // Stored as an empty string so that the start and end texts print no module name rather
        // than a placeholder.
        if(ParamsEmptyChecker.isEmpty(moduledName)){
            this.moduledName = "";
        }
    }

    //region 日志记录
    /**
     * 创建默认的日志追迹
     * @param moduledName 模块名称
     * @return
     */
    public static MethodLog newMethodLog(String moduledName){
        return new MethodLog(moduledName);
    }

    /**
     * 创建默认有追迹数据的情况,使用原有数据
     * @param moduledName 模块名称
     * @param uuid 新的接口调用追迹
     * @return
     */
    public static MethodLog newMethodLog(String moduledName, String uuid){
        // Lets several logs share an existing uuid, so calls that belong together can be matched
        // in the output.
        return new MethodLog(moduledName, uuid);
    }
    //endregion

    /**
     *  构建结束栏位
     * @return
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With logDetial off, the module, method and result lines are dropped; the extra info,
        // uuid and elapsed time still print.
        if(logDetial){
            sb.append(moduledName).append("接口:").append(methodName).append("结束调用<==").append(SystemConst.CR);
            if(null == result){
                sb.append("响应结果是:无结果返回类型").append(SystemConst.CR);
            }else if(result instanceof Collection){
                sb.append("响应结果是:").append(JsonUtil.toJson(result)).append(SystemConst.CR);
            }else if(result instanceof byte[]){
                sb.append("响应结果是:byte[]十六进制显示:")
                        .append(HexStringConvert.parseByte2HexStr(((byte[]) result))).append(SystemConst.CR);
            }else {
                sb.append("响应结果是:").append(result.toString()).append(SystemConst.CR);
            }
        }

        if(!ParamsEmptyChecker.isEmpty(extendInfo)){
            sb.append("扩展信息:").append(extendInfo).append(SystemConst.CR);
        }

        sb.append("结束请求标示戳:").append(uuid).append(SystemConst.CR);

        if(logTime){
            // If no result method was called, the end is stamped here on the first call. Later
            // calls then report the same elapsed time; for example, startTime 1000 and a first
            // end() at 1250 gives 250 on every call.
            if(0 == endTime){
                endTime = System.currentTimeMillis();
            }
            sb.append("运行耗时(ms):").append(endTime - startTime).append(SystemConst.CR);
        }

        return sb.toString();
    }

    /**
     * 追加参数打印
     * @param sb
     */
    private void appendParam(StringBuilder sb){

        String paramData = "";
        if(!ParamsEmptyChecker.isEmpty(stringParam)){
            paramData = stringParam;
        }
        if(null != params){
            // When stringParam is a JSON object, the two objects are merged by turning "}{" into
            // ",". For example, {"a":1} followed by {"b":2} becomes {"a":1,"b":2}.
            paramData += JsonUtil.toJson(params);
            paramData  = paramData.replace("}{", ",");
        }

        if(ParamsEmptyChecker.isEmpty(paramData)){
            sb.append("请求参数是:无入参类型").append(SystemConst.CR);
        }else{
            sb.append("请求参数是:").append(paramData).append(SystemConst.CR);
        }
    }
    /** 构造方法调取时的壳日志 */
    public String startHint(){
        StringBuilder sb = new StringBuilder();
        sb.append(moduledName).append("接口:").append(methodName).append("开始调用==>").append(SystemConst.CR);
        appendParam(sb);
        sb.append("请求参数打印完毕").append(SystemConst.CR);
        sb.append("开始请求标示戳:").append(uuid).append(SystemConst.CR);

        return sb.toString();
    }
    /** 返回结束调用信息 */
    public String end(){
        return this.toString();
    }
    /** 调用方法名称 */
    public MethodLog methodName(String val){
        methodName=val;
        return this;
    }

    /**
     * 添加要打印的参数
     *
     * @param name 参数名称
     * @param val 参数值
     * @return
     */
    public MethodLog addParam(String name, Object val){

        if(null == params){
            params = new LinkedHashMap<>();
        }

        if(val instanceof byte[]){
            // Byte arrays are stored already converted to hex text, so the later JSON encoding of
            // params sees a string, not a byte[].
            params.put(name,HexStringConvert.parseByte2HexStr(((byte[]) val)));
        }else{
            params.put(name, val);
        }
        return this;
    }
    /** 使用字符串参数 */
    public MethodLog setParam(String val){
        stringParam = val;
        return this;
    }
    /** 记录当次返回结果 */
    public MethodLog result(Object val){
        result=val;

        // 方法调用返回，记录此刻时间
        endTime = System.currentTimeMillis();
        return this;
    }

    /** 设置空返回类型 */
    public MethodLog voidResult(){
        result = "Void返回值类型";
        endTime = System.currentTimeMillis();
        return this;
    }
    /** 记录请求异常 */
    public MethodLog errorResult(Exception e){
        // The exception is turned into text here, so toString() prints it as an ordinary string
        // result.
        result = StringAppend.joinDirect("发生异常:" + e.getMessage());
        endTime = System.currentTimeMillis();
        return this;
    }

    /** 额外输出的数据 */
    public MethodLog extendInfo(String extendInfo) {
        this.extendInfo = extendInfo;
        return this;
    }
    /** 是否打印时间显示 */
    public MethodLog logTime(boolean val){
        logTime=val;
        return this;
    }
    /** 是否打印请求的详细结果 */
    public MethodLog logDetial(boolean val){
        logDetial=val;
        return this;
    }

}
