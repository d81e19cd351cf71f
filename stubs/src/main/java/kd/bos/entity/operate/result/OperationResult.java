// Stand-in of the host platform, written from how this project calls it.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final boolean success;
    private final List<String> messages;

    public OperationResult(boolean success, List<String> messages) {
        this.success = success;
        this.messages = new ArrayList<>(messages);
    }

    public boolean isSuccess() {
        return success;
    }

    /** The validators' error messages, or the message of the exception that failed the operation. */
    public List<String> getMessages() {
        return messages;
    }
}
