package kd.tdc.cadm.common.constants.publicity;

/**
 * 页面常量
 */
public interface PublicityConstants {
    /**开始时间*/
    String START_DATE = "pubstartdate";
    /**结束时间*/
    String END_DATE = "pubenddate";

    /**公示状态*/
    String PUB_STATUS = "pubstatus";

    /** 公示信息打包下载的压缩包批次号*/
    String PUB_BATCH_NUM = "pubbatchnum";

    /** 公示信息打包下载的包名*/
    String PUB_FILE_NUM = "pubfilenum";

    /**公示说明*/
    String PUB_INSTRUCTION = "pubinstruction";

    /**公示结果*/
    String PUB_RESULT = "pubresult";

    /**表单头部*/
    String HEAD_BILL_INFO = "headbillinfo";

    /**当前处理人*/
    String SUB_HANDLER = "subhandler";

    /**公示文件*/
    String PUB_FILE = "pubfile";
    /**公示文件id*/
    String PUB_FILE_ID = "pubfile.id";
    /**文件预览*/
    String FILE_PREVIEW = "filepreview";
    /**撤销原因*/
    String WITHDRAW_REASON = "withdrawreason";
    /**公示列表传递pks键名*/
    String IDS = "ids";
    /**公示信息参数中 公示状态这一项的键*/
    String IN_PUBLICITY = "inPublicity";
    /**公示列表参数中 任免状态*/
    String COMPLETED = "completed";
    /**公示列表参数中 操作按钮不用置灰*/
    String YES = "Yes";

    /**忽略公示-原因表单*/
    String DO_NOTHING_PUBLICITY = "donothing_publicity";
    /**处理时间*/
    String PUB_HANDLE_TIME = "pubhandletime";
    /**公示结果 灵活面板*/
    String PUB_RESULT_FLEX = "pubresultflex";
    /**公示信息列表-忽略弹框名单 标识*/
    String DO_NOTHING_PUBLICITY_LIST = "donothing_publicity_list";
    /*公示详情-文件编号*/
    String PUB_FILE_NUMBER = "pubfile.number";
    /*公示，公示结果*/
    String PUBLICITY="publicity";

}
