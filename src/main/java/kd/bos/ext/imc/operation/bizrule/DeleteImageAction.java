/*
 * Deletes invoice images through the remote imc/bds YXZSService after an operation's transaction
 * ends, one service call per processed bill. The rule parameter JSON is read in two places:
 * onPreparePropertys loads the field named by its "attachment_flag" entry, and executeService uses
 * that entry as an attachment panel key. endOperationTransaction drives executeService for each
 * entity and turns any failure into a KDBizException.
 */
package kd.bos.ext.imc.operation.bizrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.imc.operation.exception.ImcRimInvoiceBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DeleteImageAction extends AbstractOpBizRuleAction {

	private static Log logger = LogFactory.getLog(DeleteImageAction.class);

	/**
	 * Adds the "attachment_flag" value to the fields to load; nothing is added when the parameter
	 * is absent, empty JSON, or lacks that key, because null values are filtered out.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		JSONObject config = JSONObject.parseObject(getBizRule().getParameter());
		List<String> paramKey = Lists.newArrayList("attachment_flag");
		if (config == null || config.size() == 0) return;
		e.getFieldKeys().addAll(paramKey.stream().map(v -> config.getString(v)).filter(v -> v != null).collect(Collectors.toList()));
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Loaded once for the loop; %s receives the caught exception's message.
		String errorInfoFormat = ResManager.loadKDString("执行失败，原因：%s", "DeleteImageAction_0", "bos-ext-imc", new Object[0]);
		for (DynamicObject dataEntity : dataEntities) {
			try {
				executeService(dataEntity);
			} catch (Exception ex) {
				String errorInfo = String.format(errorInfoFormat, ex.getMessage());
				logger.error(errorInfo, ex);
				// Rethrowing ends the loop, so entities after the first failing one are never
				// sent.
				throw new KDBizException(ex, new ErrorCode("DeleteImageAction,endOperationTransaction", errorInfo));
			}
		}
	}

	/**
	 * 删除服务
	 */
	private void executeService(DynamicObject dataEntity) throws ImcRimInvoiceBizException {
		// Entities without a primary key are skipped without error.
		if (dataEntity.getPkValue() == null) return;
		Map<String, String> opVariables = getOption().getVariables();
		logger.info("【发票操作】传入参数：{}", opVariables);

		// Operation variables take precedence over the entity's own type name.
		String billType = opVariables.get("billType");
		if (billType == null) {
			billType = dataEntity.getDynamicObjectType().getName();
		}

		// With no "billId" variable, a bill whose key is 123 is sent as "123".
		String billId = opVariables.get("billId");
		if (billId == null) {
			billId = dataEntity.getPkValue().toString();
		}

		Map<String, Object> param = Maps.newHashMapWithExpectedSize(8);
		param.put("billType", billType);
		param.put("billId", billId);

		// 配置了附件面板时，将面板中的附件一并提交删除
		JSONObject params = JSONObject.parseObject(getBizRule().getParameter());
		String attachmentpanelap = params == null ? null : (String) params.get("attachment_flag");
		if (!StringUtils.isBlank(attachmentpanelap)) {
			String formId = dataEntity.getDataEntityType().getName();
			// The attachments are looked up by form id, bill id and panel key, and only their
			// relative URLs are passed on.
			List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments(formId, billId, attachmentpanelap);
			List<String> file = new ArrayList<>(atts.size());
			for (Map<String, Object> att : atts) {
				String uid = (String) att.get("uid");
				String url = (String) att.get("relativeUrl");
				file.add(url);
				logger.info("【发票云服务】删除服务，附件面板" + uid + url);
			}
			param.put("attachmentFile", file);
			param.put("deleteAttachmentOnly", 1); // 仅删除附件
		}

		logger.info("【发票云服务】保存服务，删除影像，请求参数：{}", JSON.toJSONString(param));
		Map<String, Object> rawResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "bds", "YXZSService", "deleteImage", new Object[]{param});
		logger.info("【发票云服务】保存服务，删除影像， 返回结果：{}", JSON.toJSONString(rawResult));
		// Success requires errcode exactly "0000"; any other value, including a missing one,
		// raises an error carrying the service's description.
		if (!StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
			throw new ImcRimInvoiceBizException(String.format(ResManager.loadKDString("删除影像失败，%s，请联系管理员", "DeleteImageAction_1", "bos-ext-imc", new Object[0]), rawResult.get("description")));
		}
	}
}
