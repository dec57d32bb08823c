/*
 * Opens a page when the operation runs. The operation's JSON parameter gets the current bill id
 * and entity as defaults. It is then cut down to the keys the subclass lists and widened by an
 * optional hook. The result is passed as custom parameters to a page whose target and show style
 * the subclass sets. Once the form is shown, success is always reported.
 */
package kd.bos.ext.imc.operation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;

/**
 * 发票云表单操作基类：按操作参数打开发票云页面。
 */
public abstract class AbstractInvoiceFormOperate extends FormOperate {

	@Override
	protected OperationResult invokeOperation() {
		JSONObject configParam = JSONObject.parseObject(getParameter());
		// When parseObject yields null, the map starts empty so the defaults below still apply.
		if (configParam == null) {
			configParam = new JSONObject();
		}
		// 未配置时取当前单据
		configParam.putIfAbsent("billId", getView().getPkId());
		configParam.putIfAbsent("entityId", getView().getEntityId());

		Map<String, Object> customParams = Maps.newHashMap();
		for (String key : getCustomConfigParam()) {
			// Keys with null values are not forwarded, so the page sees them as absent.
			if (configParam.get(key) != null) {
				customParams.put(key, configParam.get(key));
			}
		}
		// The hook sees the full parameter, including keys that were not listed, and can add
		// entries or overwrite them.
		extCustom(customParams, configParam);

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParams(customParams);
		setPageInfo(showParameter);
		getView().showForm(showParameter);

		OperationResult result = new OperationResult();
		result.setSuccess(true);
		return result;
	}

	/**
	 * 从操作参数带到页面的参数
	 */
	abstract List<String> getCustomConfigParam();

	/**
	 * 补充页面参数
	 */
	protected void extCustom(Map<String, Object> customParams, Map<String, Object> configParam) {
	}

	/**
	 * 设置打开的页面及方式
	 */
	abstract void setPageInfo(FormShowParameter param);
}
