// Stand-in for the platform: the base of data entities.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

    /** The value of the id property. */
    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();
}
