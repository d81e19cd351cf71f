// Stand-in of the host platform, written from how this project calls it.
package kd.bos.coderule.api;

/** A code rule: the key of its bos_coderule record. */
public class CodeRuleInfo {

    private final Object id;

    public CodeRuleInfo(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
