/*
 * Message template numbers, each a string starting with "cadm_".
 */
package kd.tdc.cadm.common.constants;

/**
 *
 * 待办消息模板常量类
 */
public interface MsgTempNumberConstants {
	String CADM_DB = "cadm_db";
	String CADM_STOP = "cadm_stop";
	String CADM_CX = "cadm_cx";
	/**
	 * This value and the next two keep only the letters after "PY" in the name, for example
	 * "cadm_bh" here.
	 */
	String CADM_PYBH = "cadm_bh";
	String CADM_PYXZ = "cadm_xz";
	String CADM_PYCB = "cadm_cb";
	String CADM_PYTJ = "cadm_pytj";
	String CADM_PYZZ = "cadm_pyzz";
	String CADM_FBWC = "cadm_fbwc";
	String CADM_RMWC = "cadm_rmwc";
	String CADM_GSWC = "cadm_gswc";
	//启动考察待办
	String CADM_START_EXAM = "cadm_startexam";
	//结束考察待办
	String CADM_CLOSE_EXAM = "cadm_closeexam";
	//完成考察待办
	String CADM_FINISH_EXAM = "cadm_finishexam";
	//终止考察待办
	String CADM_STOP_EXAM = "cadm_stopexam";
	//催促考察待办
	String CADM_URGE_EXAM = "cadm_urgeexam";
	/**
	 * These five "explore" templates mirror the five exam templates above: start, discard or
	 * close, stop, finish and urge.
	 */
	String CADM_START_EXPLORE = "cadm_startexplore";
	String CADM_DISCARD_EXPLORE = "cadm_discardexplore";
	String CADM_STOP_EXPLORE = "cadm_stopexplore";
	String CADM_FINISH_EXPLORE = "cadm_finishexplore";
	String CADM_URGE_EXPLORE = "cadm_urgeexplore";

}
