/*
 * Opens the invoice attachment deletion page as a modal dialog and refuses to run on a mobile
 * view. The overridden hooks supply the config parameter names, extra custom parameters and page
 * settings to the inherited operation flow, which does the rest.
 */
package kd.bos.ext.imc.operation;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;

/**
 * 删除发票附件操作：以模态方式打开删除附件页面，移动端不支持。
 */
public class DelAtttInvoiceOperate extends AbstractInvoiceFormOperate {

	@Override
	protected OperationResult invokeOperation() {
		// Mobile views are rejected before the base operation runs, so no page opens there and the
		// user sees the localized message.
		if (getView() instanceof IMobileView) {
			throw new KDBizException(ResManager.loadKDString("移动端无法操作附件", "DelAtttInvoiceOperate_0", "bos-ext-imc", new Object[0]));
		}
		return super.invokeOperation();
	}

	@Override
	List<String> getCustomConfigParam() {
		return Lists.newArrayList("billId", "entityId", "callback", "callbackplugin", "attachpanelkey");
	}

	@Override
	protected void extCustom(Map<String, Object> customParams, Map<String, Object> configParam) {
		// queryDb is set on every call, while the attachment panel key is copied only when the
		// config holds a non-null value, so a missing key stays absent rather than stored as null.
		customParams.put("queryDb", Boolean.TRUE);
		// 本地附件面板标识
		if (configParam.get("attachpanelkey") != null) {
			customParams.put("attachpanelkey", configParam.get("attachpanelkey"));
		}
	}

	@Override
	void setPageInfo(FormShowParameter param) {
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_fpzs_attach_delete");
	}
}
