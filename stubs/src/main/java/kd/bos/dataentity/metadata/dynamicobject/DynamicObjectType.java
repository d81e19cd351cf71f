// Stand-in of the host platform, written from how this project calls it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/** The type of a record ({@code placs_task}) or of entry rows ({@code placs_deptplan.taskentity}). */
public class DynamicObjectType {

    private final String name;
    private final String pkName;

    public DynamicObjectType(String name, String pkName) {
        this.name = name;
        this.pkName = pkName;
    }

    public String getName() {
        return name;
    }

    public String getPkName() {
        return pkName;
    }

    public PrimaryKeyProperty getPrimaryKey() {
        return new PrimaryKeyProperty(pkName);
    }

    public String getDBRouteKey() {
        return name.substring(0, name.indexOf('_') < 0 ? name.length() : name.indexOf('_'));
    }

    /** The key property of a type. */
    public static class PrimaryKeyProperty {
        private final String name;

        PrimaryKeyProperty(String name) {
            this.name = name;
        }

        public void setValueFast(Object dataEntity, Object value) {
            ((DynamicObject) dataEntity).set(name, value);
        }
    }
}
