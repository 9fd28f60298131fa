/*
 * Serializable holder for one tree node's id and name and its parent's id and name; the four
 * values are set only through the four-argument constructor, since no setters exist.
 */
package kd.tdc.cadm.common.bo;

import java.io.Serializable;

public class NodeBo implements Serializable {

	private String parentId;
	private String parentName;
	private String id;
	private String name;

	/**
	 * Leaves all four fields null, so every getter returns null until a value is supplied some
	 * other way.
	 */
	public NodeBo() {

	}

	public NodeBo(String parentId, String parentName, String id, String name) {
		this.parentId = parentId;
		this.parentName = parentName;
		this.id = id;
		this.name = name;
	}

	/**
	 * @return 父节点id
	 */
	public String getParentId() {
		return parentId;
	}

	/**
	 * @return 父节点名称
	 */
	public String getParentName() {
		return parentName;
	}


	/**
	 * @return 节点id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return 节点名称
	 */
	public String getName() {
		return name;
	}

}
