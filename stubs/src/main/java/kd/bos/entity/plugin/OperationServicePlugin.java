// Stand-in of the host platform, written from how this project calls it.
package kd.bos.entity.plugin;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * The base of an operation plug-in. The operation pipeline makes an instance for each run, hands
 * it the bill's type and calls the events in this order.
 */
public class OperationServicePlugin {

    private DynamicObjectType billEntityType;

    public DynamicObjectType getBillEntityType() {
        return billEntityType;
    }

    public void setBillEntityType(DynamicObjectType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
