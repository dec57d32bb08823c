/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
