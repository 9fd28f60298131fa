package kd.tdc.cadm.common.constants;

/**
 *
 * 单字段二次对话框常量
 */
public interface OneFieldSecdDialogConstants {
	/**
	 * 按钮OK的控件标识
	 */
	String BTN_OK = "btnok";

	/**
	 * 传参-字段名
	 */
	String FIELD_NAME = "fieldName";

	/**
	 * 传参-字段描述
	 */
	String DESC = "desc";
}
