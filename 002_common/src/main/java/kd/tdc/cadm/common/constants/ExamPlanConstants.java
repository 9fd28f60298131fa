/*
 * String keys for the exam-plan form: entry names, control keys, cache keys and parameter keys.
 * Several values are shared with other constant interfaces.
 */
package kd.tdc.cadm.common.constants;

/**
 *
 * 考察计划常量类
 */
public interface ExamPlanConstants {

	/**
	 * 新增分录操作
	 */
	String ADD_ENTRY_KEY = "donothing_addentry";

	/**
	 * 考察方式
	 */
	String EXAM_TYPE = "examtype";

	/**
	 * 左穿梭标识
	 */
	String CSK_LEFT_SEARCH = "srcsearchap";

	/**
	 * 右穿梭标识
	 */
	String CSK_RIGHT_SEARCH = "destsearchap";

	/**
	 * 添加按钮标识
	 */
	String BTN_ITEMADD = "btn_itemadd";

	/**
	 * 删除按钮标识
	 */
	String BTN_ITEMDEL = "btn_itemdel";

	/**
	 * 确定按钮标识
	 */
	String SURE = "sure";

	/**
	 * 选择考察项页面标识
	 */
	String CHOOSE_EXAMITEM = "chooseexamitem";

	/**
	 * 计划考察项排序页面标识
	 */
	String SORT_EXAMITEM = "sortexamitem";

	/**
	 * 左穿梭树形
	 */
	String CSK_LEFT_TREE = "srctreeviewap";

	/**
	 * 右穿梭树形
	 */
	String CSK_RIGHT_TREE = "desttreeviewap";

	/**
	 * 所属组
	 */
	String GROUP = "group";

	/**
	 * 左侧树形缓存
	 */
	String LEFT_TREE_CACHE = "initLeftRoot";

	/**
	 * 左侧树形映射关系缓存
	 */
	String LEFT_TREE_MAP_CACHE = "LeftTreeMapRelation";

	/**
	 * 右侧树形缓存
	 */
	String RIGHT_TREE_CACHE = "rightTreeCache";

	/**
	 * 父节点ID
	 */
	String PARENT_ID = "parentId";

	/**
	 * 字符串常量
	 */
	String NONE_STR = "";

	/**
	 * 分录-考察项
	 */
	String EXAM_PLAN_ENTRY = "examplanentry";

	/**
	 * Has the same value as ExamineConstants.PLAN_EXAM_ITEM.
	 */
	String FIELD_PLAN_EXAM_ITEM = "planexamitem";

	/**
	 * Key under which a selected item id is passed as a parameter.
	 */
	String PARAM_SELECT_ITEM_ID = "selectitemid";

	/**
	 * 分录-分组
	 */
	String GROUP_ENTRY = "groupentry";

	/**
	 * Has the same value as GROUP, but the two are separate constants, so changing one does not
	 * change the other.
	 */
	String ENTRY_FIELD_GROUP = "group";

	/**
	 * 分录-选择的考察项
	 */
	String ITEM_ENTRY = "itementry";

	/**
	 * Has the same value as ExamCoopConstants.EXAM_ITEM.
	 */
	String ENTRY_FIELD_EXAM_ITEM = "examitem";

	String PARAM_ENTRY_PARENT_ID = "entryparentid";

	/**
	 * Parameter key, kept distinct from the entry parent id key above.
	 */
	String PARAM_ENTRY_ITEM_MAP = "entryitemmap";

	/**
	 * 考察计划-所属组
	 */
	String FIELD_ITEMGROUP = "itemgroup";

	/**
	 * 所属组-考察方式
	 */
	String FIELD_PLANEXAMWAY = "planexamway";

	/**
	 * 所属组-办理策略
	 */
	String FIELD_HANDLERPOLICY = "handlerpolicy";

	/**
	 * 所属组-办理场景
	 */
	String FIELD_HANDLERSCENE = "handlerscene";

	/**
	 * 所属组-考察时限(天)
	 */
	String FIELD_EXAMSLA = "examsla";
}
