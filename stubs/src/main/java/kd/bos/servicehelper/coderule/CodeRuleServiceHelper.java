// Stand-in of the host platform, written from how this project calls it.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Code rules are bos_coderule records: number, prefix and the last serial given. */
public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String ruleNumber, DynamicObject object, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id", new QFilter[] {new QFilter("number", "=", ruleNumber)});
        return rule == null ? null : new CodeRuleInfo(rule.getPkValue());
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject object) {
        if (codeRule == null) {
            return null;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(codeRule.getId(), "bos_coderule");
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.update(rule);
        return (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + serial;
    }
}
