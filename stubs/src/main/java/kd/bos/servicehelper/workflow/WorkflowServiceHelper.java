// Stand-in of the host platform, written from how this project calls it.
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A bill is in a workflow when a wf_process record has it as businesskey. */
public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static boolean inProcess(String businessKey) {
        return BusinessDataServiceHelper.loadSingle("wf_process", "id", new QFilter[] {new QFilter("businesskey", "=", businessKey)}) != null;
    }
}
