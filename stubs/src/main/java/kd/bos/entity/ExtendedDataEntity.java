// Stand-in of the host platform, written from how this project calls it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity as a validator sees it. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
