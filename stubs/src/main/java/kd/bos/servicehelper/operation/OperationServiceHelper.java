// Stand-in of the host platform, written from how this project calls it.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.Metadata;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.OperationServicePlugin;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Runs an operation on bills: the entity's plug-ins (from the metadata) prepare and add
 * validators, the validators run, then the transaction: beginOperationTransaction, the
 * operation's own work, endOperationTransaction and afterExecuteOperationTransaction. Any
 * exception fails the operation and puts the store back as it was when the operation began.
 */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entity, BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(entity)), option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entity);
        Map<String, Map<String, DynamicObject>> snapshot = Store.snapshot();
        try {
            List<OperationServicePlugin> plugins = new ArrayList<>();
            for (String className : Metadata.plugins(entity)) {
                OperationServicePlugin plugin = (OperationServicePlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setBillEntityType(type);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            for (OperationServicePlugin plugin : plugins) {
                plugin.onPreparePropertys(prepareArgs);
                plugin.onAddValidators(validatorArgs);
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
            for (int i = 0; i < dataEntities.length; i++) {
                extended[i] = new ExtendedDataEntity(dataEntities[i]);
            }
            List<String> errors = new ArrayList<>();
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.initialize(operationKey, extended);
                validator.validate();
                errors.addAll(validator.getErrorMessages());
            }
            if (!errors.isEmpty()) {
                return new OperationResult(false, errors);
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, dataEntities);
            for (OperationServicePlugin plugin : plugins) {
                plugin.beginOperationTransaction(beginArgs);
            }
            doOperation(operationKey, entity, dataEntities);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, dataEntities);
            for (OperationServicePlugin plugin : plugins) {
                plugin.endOperationTransaction(endArgs);
            }
            AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, dataEntities);
            // In the platform this event runs after the transaction has committed; in this stub an
            // exception here still restores the snapshot and fails the whole operation.
            for (OperationServicePlugin plugin : plugins) {
                plugin.afterExecuteOperationTransaction(afterArgs);
            }
            return new OperationResult(true, Collections.emptyList());
        } catch (Exception e) {
            Store.restore(snapshot);
            if (!(e instanceof KDBizException)) {
                e.printStackTrace();
            }
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            return new OperationResult(false, Collections.singletonList(message));
        }
    }

    /** The operation's own work on the bills. */
    private static void doOperation(String operationKey, String entity, DynamicObject[] dataEntities) {
        String status;
        switch (operationKey) {
            case "save":
                status = null;
                break;
            case "submit":
            case "unaudit":
                status = "B";
                break;
            case "unsubmit":
                status = "A";
                break;
            case "audit":
                status = "C";
                break;
            case "delete":
                for (DynamicObject object : dataEntities) {
                    Store.delete(entity, object.getPkValue());
                }
                return;
            default:
                return;
        }
        Date now = TimeServiceHelper.now();
        for (DynamicObject object : dataEntities) {
            if (status != null) {
                object.set("billstatus", status);
            } else if (object.getString("billstatus") == null || object.getString("billstatus").isEmpty()) {
                object.set("billstatus", "A");
            }
            if ("audit".equals(operationKey)) {
                object.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
                object.set("auditdate", now);
            }
        }
        SaveServiceHelper.save(dataEntities);
    }
}
