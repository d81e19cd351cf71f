// Stand-in of the host platform, written from how this project calls it.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
