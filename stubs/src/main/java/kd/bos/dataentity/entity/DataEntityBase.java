// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityBase: the base of data entities.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {

    public abstract Object getPkValue();
}
