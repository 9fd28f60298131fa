package kd.tdc.cadm.bussiness.util;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the text, resource key and project of an enum label. The constructor only stores them, so
 * enum constants can be built at class load; the text is resolved on each call.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceKey;
    private final String project;

    public MultiLangEnumBridge(String description, String resourceKey, String project) {
        this.description = description;
        this.resourceKey = resourceKey;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceKey, project);
    }
}
