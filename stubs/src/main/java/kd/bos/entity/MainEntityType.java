// Stand-in for the platform class kd.bos.entity.MainEntityType: the type of a form's or entity's main rows, built from metadata/<id>.json.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
