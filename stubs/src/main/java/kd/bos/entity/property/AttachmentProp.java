// Stand-in for the platform class kd.bos.entity.property.AttachmentProp: an attachment field, a multi-select reference to sa_attachment rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name, DynamicObjectType itemType) {
        super(name, "attachment", itemType);
    }
}
