/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity.operate.bizrule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * 操作业务规则基类：平台按 onPreparePropertys、beforeExecuteOperationTransaction、
 * beginOperationTransaction、endOperationTransaction、afterExecuteOperationTransaction 的顺序调用，
 * 事务失败时调用 rollbackOperation。
 */
public abstract class AbstractOpBizRuleAction {
    protected BillEntityType billEntityType;
    protected Map<String, Object> operateMeta = new HashMap<>();
    private final BizRule bizRule = new BizRule();
    private final OperateOption option = OperateOption.create();
    private final OperationResult operationResult = new OperationResult();

    /** 平台加载规则时传入单据类型与操作元数据 */
    public void initialize(BillEntityType billEntityType, Map<String, Object> operateMeta) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
    }

    public BizRule getBizRule() {
        return bizRule;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }
}
