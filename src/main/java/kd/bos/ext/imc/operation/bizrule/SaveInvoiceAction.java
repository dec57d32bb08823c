/*
 * Business-rule action that sends a bill's invoices, cover and attachment links to the invoice
 * cloud's FpzsService save call during an operation. onPreparePropertys makes the bill fields
 * named in the rule's JSON parameter load, and beforeExecuteOperationTransaction gives a bill a
 * primary key and an image number when a print cover is needed. The transaction hooks then build
 * one request map per bill through initConfigParam and send it through saveInvoiceAndBill. With
 * more than one bill, failures are reported and the failed bills are dropped; with a single bill,
 * a failure throws and aborts the operation. The rule parameter is reparsed in every hook and also
 * carries the image numbers created in the before phase under newImgNo, so rollbackOperation can
 * delete them.
 */
package kd.bos.ext.imc.operation.bizrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.imc.operation.exception.ImcRimInvoiceBizException;
import kd.bos.ext.imc.operation.util.CoverUtils;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;

public class SaveInvoiceAction extends AbstractOpBizRuleAction {

    /**
     * Shared static logger; each service step logs its input and output here under the same
     * message prefix.
     */
    private static Log logger = LogFactory.getLog(SaveInvoiceAction.class);

    /**
     * Prefix that marks an attachment uid as belonging to the invoice cloud; updateAttachRelation
     * keeps only uids containing it and strips it out, so "invoice_123" becomes attachNo "123".
     */
    private static final String ATTACH_NO_PRE = "invoice_";

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        String param = this.getBizRule().getParameter();
        JSONObject config = JSONObject.parseObject(param);
        // Maps the camelCase form of each parameter key to the raw key, so "bill_no" is found
        // under "billNo". If two raw keys give the same camelCase form, for example "bill_no" and
        // "billNo", Collectors.toMap throws IllegalStateException.
        Map<String, String> paraMapKey = config.keySet().stream().collect(Collectors.toMap(v -> toCamelCase(v), v -> v));

        // These six names are the single-field settings whose configured field must be loaded on
        // the bill before the operation reads them.
        List<String> paramKey = Lists.newArrayList("billNo", "billId", "orgId", "billUser", "billImageno", "billCompany");

        List<String> fieldKeys = e.getFieldKeys();

        // Looks up the field name configured for each setting and adds it to the loaded fields;
        // settings absent from the parameter give null and are filtered out.
        fieldKeys.addAll(paramKey.stream().map(v -> config.getString(paraMapKey.get(v)))
                .filter(v -> v != null).collect(Collectors.toList()));

        String invoiceentry = config.getString("invoiceentry");

        if (StringUtils.isNotBlank(invoiceentry)) {
            // The configured entry key keeps only the part before its last underscore, so
            // "inv_entry" becomes "inv"; initConfigParam trims it the same way before reading the
            // collection.
            int index = invoiceentry.lastIndexOf("_");
            if (index != -1) {
                invoiceentry = invoiceentry.substring(0, index);
            }

            JSONArray entryentity = config.getJSONArray("entryentity");
            if (entryentity != null && !entryentity.isEmpty()) {
                for (Object object : entryentity) {
                    JSONObject entry = (JSONObject) object;
                    // Each entry row field is requested in "entry.field" form so its value is
                    // loaded together with the collection.
                    fieldKeys.add(invoiceentry + "." + entry.getString("entrykey"));
                }
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        JSONObject param = JSONObject.parseObject(this.getBizRule().getParameter());
        Map<String, String> paraMapKey = param.keySet().stream()
                .collect(Collectors.toMap(v -> toCamelCase(v), v -> v));
        // Image numbers and the pre-assigned id are only needed when a print template for the
        // cover is configured.
        String templateFormId = param.getString("print");
        if (StringUtils.isNotBlank(templateFormId)) {
            List<String> imgNoList = Lists.newArrayList();
            for (DynamicObject dataEntity : dataEntities) {
                // Built with createPdf false, so no cover or attachment data is produced here;
                // needCreatePdf therefore decides from invoiceData and, if that is empty, from the
                // remote query.
                Map<String, Object> configMap = initConfigParam(param, dataEntity, paraMapKey, false);
                if (needCreatePdf(param, dataEntity, configMap)) {
                    // The cast requires a Long primary key; a bill that has not been saved yet has
                    // pk 0.
                    long billid = (Long) dataEntity.getPkValue();
                    if (billid == 0) {
                        // Gives a new bill its id before the transaction, so the image lookup and
                        // creation below and the later save all use the same bill id.
                        billid = ORM.create().genLongId(dataEntity.getDataEntityType());
                        dataEntity.set("id", billid);
                    }
                    // Reads the pk again so that a freshly generated id is used.
                    String imageNumber = getImageNumber(dataEntity.getDynamicObjectType().getName(), (Long) dataEntity.getPkValue());
                    if (StringUtils.isBlank(imageNumber)) {
                        // An image number is created only when the bill has none; only these new
                        // numbers are recorded for rollback.
                        String imgNo = createImageNumber(e.getOperationKey(), dataEntity, param);
                        imgNoList.add(imgNo);
                    }
                }
            }

            if (!imgNoList.isEmpty()) {
                // Written back into the rule parameter so the list survives to rollbackOperation,
                // which reparses the parameter and deletes these numbers.
                param.put("newImgNo", imgNoList);
                this.getBizRule().setParameter(param.toJSONString());
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Batch path, for more than one bill; a single bill is handled in endOperationTransaction
        // instead, and zero bills reach neither hook.
        if (dataEntities.length > 1) {
            JSONObject param = JSONObject.parseObject(this.getBizRule().getParameter());
            Map<String, String> paraMapKey = param.keySet().stream()
                    .collect(Collectors.toMap(v -> toCamelCase(v), v -> v));
            List<DynamicObject> successList = Lists.newArrayListWithExpectedSize(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                try {
                    // Each bill is sent on its own; a failure is reported against that bill and
                    // does not stop the others.
                    executeService(param, dataEntity, paraMapKey);
                    successList.add(dataEntity);
                } catch (ImcRimInvoiceBizException e1) {
                    showInView(dataEntity, e.getOperationKey(), e1, ResManager.loadKDString("发票云", "SaveInvoiceAction_0", "bos-ext-imc"));
                } catch (Exception e2) {
                    showInView(dataEntity, e.getOperationKey(), e2, ResManager.loadKDString("内部程序错误", "SaveInvoiceAction_1", "bos-ext-imc"));
                }
            }
            // Only bills whose save call succeeded continue through the rest of the operation.
            e.setDataEntities(successList.toArray(new DynamicObject[successList.size()]));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Single-bill path: unlike the batch path, a failure here is thrown and aborts the whole
        // operation.
        if (dataEntities.length == 1) {
            JSONObject param = JSONObject.parseObject(this.getBizRule().getParameter());
            Map<String, String> paraMapKey = param.keySet().stream()
                    .collect(Collectors.toMap(v -> toCamelCase(v), v -> v));
            for (DynamicObject dataEntity : dataEntities) {
                try {
                    executeService(param, dataEntity, paraMapKey);
                } catch (ImcRimInvoiceBizException e1) {
                    // Both kinds of exception are converted the same way; showKDBizException
                    // always throws.
                    showKDBizException(e.getOperationKey(), e1);
                } catch (Exception e2) {
                    showKDBizException(e.getOperationKey(), e2);
                }
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        JSONObject param = JSONObject.parseObject(this.getBizRule().getParameter());
        // Holds the image numbers that beforeExecuteOperationTransaction created; null when none
        // were created or they were already cleared.
        JSONArray imgNoList = param.getJSONArray("newImgNo");
        if (imgNoList != null) {
            for (int i = 0; i < imgNoList.size(); i++) {
                String imgNo = imgNoList.getString(i);
                // If a deletion throws, the loop stops: the remaining numbers are not deleted and
                // newImgNo is not cleared.
                delImgNo(imgNo);
            }
            // Removing the key and saving the parameter makes sure the same numbers are not
            // deleted again by a later run.
            param.remove("newImgNo");
            this.getBizRule().setParameter(param.toJSONString());
        }
    }

    /**
     * Adds a per-bill error entry to the operation result instead of throwing, so the batch path
     * can go on with the other bills.
     */
    protected void showInView(DynamicObject dataEntity, String opKey, Exception e, String title) {
        String errorInfoFormat = ResManager.loadKDString("执行%1$s失败，原因：%2$s", "SaveInvoiceAction_2", "bos-ext-imc");
        // The message combines the display name of the operation with the exception message.
        String errorInfoStr = String.format(errorInfoFormat, getServiceName(opKey), e.getMessage());

        logger.error("【发票云服务】保存服务，错误日志：", e);
        OperationResult operationResult = this.getOperationResult();
        OperateErrorInfo errorInfo = new OperateErrorInfo(title, ErrorLevel.Error, dataEntity.getPkValue());
        errorInfo.setMessage(errorInfoStr);
        errorInfo.setTitle(title);
        operationResult.addErrorInfo(errorInfo);
    }

    private String getServiceName(String opKey) {
        String serviceName = opKey;
        // operateMeta is the operation metadata inherited from the base class; a localised "name"
        // map gives the display text, otherwise the operation key is used.
        if (operateMeta.get("name") != null && operateMeta.get("name") instanceof Map) {
            serviceName = LocaleString.fromMap((Map) operateMeta.get("name")).getLocaleValue();
        }
        return serviceName;
    }

    private void showKDBizException(String opKey, Exception e) {
        logger.error("【发票云服务】保存服务，错误日志：", e);
        String errorInfoFormat = ResManager.loadKDString("执行%1$s失败，原因：%2$s", "SaveInvoiceAction_2", "bos-ext-imc");
        String errorInfo = String.format(errorInfoFormat, getServiceName(opKey), e.getMessage());

        // Wraps the cause with a formatted message; callers rely on this method never returning
        // normally.
        throw new KDBizException(e, new ErrorCode("SaveInvoiceAction,afterExecuteOperationTransaction", errorInfo));
    }

    private void executeService(JSONObject param, DynamicObject dataEntity, Map<String, String> paraMapKey) throws ImcRimInvoiceBizException, Exception {
        // createPdf true means the cover and attachment links are also built before saving.
        Map<String, Object> configMap = initConfigParam(param, dataEntity, paraMapKey, true);
        logger.info("【发票云服务】保存服务，转换后的参数：{}", configMap);
        saveInvoiceAndBill(configMap);
    }

    private Map<String, Object> initConfigParam(JSONObject param,
                                                DynamicObject dataEntity,
                                                Map<String, String> paraMapKey, boolean createPdf) {
        Map<String, Object> configParam = Maps.newHashMapWithExpectedSize(8);
        Map<String, String> opVariables = getOption().getVariables();
        logger.info("【发票云服务】保存服务，传入参数：{}", opVariables);
        logger.info("【发票云服务】保存服务，配置参数：{}", param.toJSONString());

        // Each of the 16 custom keys is taken first from the operation variables; only keys
        // without a variable are filled from the rule configuration below.
        List<String> noneParam = Lists.newArrayListWithExpectedSize(getCustomConfigParam().size());
        for (String key : getCustomConfigParam()) {
            String value = opVariables.get(key);
            if (value != null) {
                configParam.put(key, value);
                continue;
            }
            noneParam.add(key);
        }

        for (String noneKey : noneParam) {
            // Finds the raw config key through its camelCase name; the value is usually a field
            // name on the bill.
            String configValue = param.getString(paraMapKey.get(noneKey));
            if (StringUtils.equals(noneKey, "billId")) {
                // The literal "id" means the bill primary key as a string; any other value names a
                // field whose value is used, and a field missing from the bill leaves billId
                // unset.
                if (StringUtils.equals(configValue, "id")) {
                    configParam.put(noneKey, dataEntity.getPkValue().toString());
                } else {
                    if (dataEntity.getDynamicObjectType().getProperty(configValue) != null) {
                        configParam.put(noneKey, dataEntity.get(configValue));
                    }
                }
            } else if (StringUtils.equals(noneKey, "billNo")) {
                if (dataEntity.getDynamicObjectType().getProperty(configValue) != null) {
                    configParam.put(noneKey, dataEntity.get(configValue));
                }
            } else if (StringUtils.equals(noneKey, "billType")) {
                if (StringUtils.isNotBlank(configValue)) {
                    // The configured value is used as the primary key of a rim_expense_type record
                    // and replaced by that record's number; a blank value is passed through as it
                    // is.
                    DynamicObject billTypeDobj = BusinessDataServiceHelper.loadSingle(configValue, "rim_expense_type", "number");
                    configValue = billTypeDobj.getString("number");
                }
                configParam.put(noneKey, configValue);
            } else if (StringUtils.equals(noneKey, "orgId")
                    || StringUtils.equals(noneKey, "billUser")) {
                if (dataEntity.getDynamicObjectType().getProperty(configValue) != null) {
                    // Reference fields are sent as their primary key in long form;
                    // getDynamicObjectLongValue gives 0 when that cannot be parsed.
                    configParam.put(noneKey, getDynamicObjectLongValue(dataEntity.getDynamicObject(configValue)));
                }
            } else if (StringUtils.equals(noneKey, "invoiceData")) {
                String invoiceentry = param.getString("invoiceentry");
                if (StringUtils.isNotBlank(invoiceentry)) {
                    int index = invoiceentry.lastIndexOf("_");
                    if (index != -1) {
                        invoiceentry = invoiceentry.substring(0, index);
                    }
                }
                logger.info("【发票云服务】保存服务，发票分录参数：{}", invoiceentry);
                JSONArray entryentity = param.getJSONArray("entryentity");
                // invoiceData is produced only when the bill has the trimmed entry collection and
                // at least one field mapping is configured.
                if (dataEntity.getDynamicObjectType().getProperty(invoiceentry) != null
                        && entryentity != null && !entryentity.isEmpty()) {
                    DynamicObjectCollection invoiceInfos = dataEntity.getDynamicObjectCollection(invoiceentry);
                    List<Map<String, Object>> invoiceData = Lists.newArrayListWithExpectedSize(invoiceInfos.size());
                    for (DynamicObject invoiceInfo : invoiceInfos) {
                        Map<String, Object> invoice = Maps.newHashMapWithExpectedSize(entryentity.size());
                        for (Object object : entryentity) {
                            JSONObject entry = (JSONObject) object;
                            // Each mapping copies entry field "entrykey" into request key
                            // "invoicekey" for every row of the collection.
                            String key = entry.getString("invoicekey");
                            Object value = invoiceInfo.get(entry.getString("entrykey"));
                            invoice.put(key, value);
                        }
                        if (invoiceInfo.getPkValue() != null && StringUtils.isNotBlank(invoiceInfo.getPkValue())) {
                            // The row primary key is added as entryId when it is present and not
                            // blank.
                            invoice.put("entryId", invoiceInfo.getPkValue().toString());
                        }
                        invoiceData.add(invoice);
                    }
                    configParam.put("invoiceData", invoiceData);
                }
            } else {
                // Any other key takes the raw configured string, and only when it is configured.
                if (configValue != null) {
                    configParam.put(noneKey, configValue);
                }
            }
        }
        // A cover is built only when coverData did not come from the operation variables and the
        // caller asked for it.
        if (noneParam.contains("coverData") && createPdf) {
            createPdf(param, dataEntity, configParam);
        }
        String updateAttach = param.getString("updateAttachRelation");
        // Attachment links are gathered only when updateAttachRelation is "1", attachData was not
        // already supplied and the caller asked for it.
        if (StringUtils.equals(updateAttach, "1")
                && configParam.get("attachData") == null && createPdf) {
            updateAttachRelation(param, dataEntity, configParam);
        }
        return configParam;
    }

    private void updateAttachRelation(JSONObject param, DynamicObject dataEntity, Map<String, Object> configParam) {
        JSONArray updateAttachInfos = new JSONArray();
        String attachpanelkey = param.getString("attachpanelkey");
        if (StringUtils.isBlank(attachpanelkey)) {
            // Without a panel key no attachment list can be read, so the flag is removed from the
            // parsed parameter and attachData stays unset.
            logger.info("【发票云服务】保存服务，附件面板标识为空，不进行同步删除附件操作");
            param.remove("updateAttachRelation");
            return;
        }
        // Attachments still pending on the form arrive as a JSON variable whose AttachmentInfo
        // object is keyed by panel key.
        String tempAttach = getOption().getVariables().get("attachmentpanel");
        if (StringUtils.isNotBlank(tempAttach)) {
            JSONObject attachmentInfo = JSONObject.parseObject(tempAttach).getJSONObject("AttachmentInfo");
            JSONArray tempAttachArr = attachmentInfo.getJSONArray(attachpanelkey);
            for (int i = 0; i < tempAttachArr.size(); i++) {
                JSONObject tempAttachInfo = tempAttachArr.getJSONObject(i);
                String attachNo = tempAttachInfo.getString("uid");
                if (StringUtils.isNotBlank(attachNo) && attachNo.contains(ATTACH_NO_PRE)) {
                    JSONObject updateAttachInfo = new JSONObject();
                    updateAttachInfos.add(updateAttachInfo);
                    updateAttachInfo.put("attachNo", attachNo.replace(ATTACH_NO_PRE, ""));
                }
            }
        }
        // Also reads the attachments already stored for this bill and panel, so both saved and
        // pending invoice attachments are included.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                dataEntity.getDynamicObjectType().getName(), dataEntity.getPkValue(), attachpanelkey, true
        );
        for (Map<String, Object> attachment : attachments) {
            String attachNo = (String) attachment.get("uid");
            if (StringUtils.isNotBlank(attachNo) && attachNo.contains(ATTACH_NO_PRE)) {
                JSONObject updateAttachInfo = new JSONObject();
                updateAttachInfos.add(updateAttachInfo);
                updateAttachInfo.put("attachNo", attachNo.replace(ATTACH_NO_PRE, ""));
            }
        }
        // Always set once a panel key exists, even as an empty array, which tells
        // saveInvoiceAndBill to send attachData.
        configParam.put("attachData", updateAttachInfos);
    }

    private void createPdf(JSONObject param, DynamicObject dataEntity, Map<String, Object> configParam) {
        if (!needCreatePdf(param, dataEntity, configParam)) {
            logger.info("【发票云服务】保存服务，无需生成封面");
            return;
        }
        String templateFormId = param.getString("print");

        if (StringUtils.isNotBlank(templateFormId)) {
            String formId = dataEntity.getDynamicObjectType().getName();
            // A cover is produced only when the bill already has an image number, usually the one
            // made in beforeExecuteOperationTransaction.
            String imageNumber = getImageNumber(formId, (Long) dataEntity.getPkValue());
            if (StringUtils.isNotBlank(imageNumber)) {
                byte[] imagePdf = CoverUtils.createSinglePdf("", templateFormId, formId, dataEntity.getPkValue());
                if (imagePdf != null && imagePdf.length > 0) {
                    JSONObject coverData = new JSONObject();
                    // The PDF bytes are sent as a Base64 string, with the image number as the
                    // cover number.
                    String base64Str = new String(Base64.getEncoder().encode(imagePdf));
                    coverData.put("base64", base64Str);
                    coverData.put("coveType", "pdf");
                    coverData.put("coveNo", imageNumber);
                    configParam.put("coverData", coverData);
                    logger.info("【发票云服务】保存服务，封面数据：" + coverData.toJSONString());
                } else {
                    logger.info("【发票云服务】保存服务，未获取到pdf文件流");
                }
            } else {
                logger.info("【发票云服务】保存服务，未获取到影像编号");
            }
        }
    }

    private boolean needCreatePdf(JSONObject param, DynamicObject dataEntity, Map<String, Object> configParam) {
        String onlyPrint = param.getString("only_print");
        boolean needCreate = true;
        // Only only_print "0" can skip the cover; any other value, including a missing one, always
        // returns true.
        if (StringUtils.equals(onlyPrint, "0")) {
            List invoice = (List) configParam.get("invoiceData");
            List attach = (List) configParam.get("attachData");
            if (invoice == null || invoice.isEmpty()) {
                if (attach == null || attach.isEmpty()) {
                    Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
                    Long billid = (Long) dataEntity.getPkValue();
                    // Bills without a saved id are not queried, so they always get a cover.
                    if (billid != null && billid != 0) {
                        paramMap.put("billId", configParam.get("billId"));
                        paramMap.put("entityId", configParam.get("entityId"));
                        // Asks the invoice cloud whether invoices or files are already linked to
                        // this bill, using the billId and entityId resolved in configParam.
                        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryInvoiceAndFile", new Object[]{
                                paramMap
                        });

                        JSONObject resultJson = JSONObject.parseObject(JSONObject.toJSONString(result));
                        logger.info("获取到的发票信息：{}", result);
                        // Only a successful reply with errcode "0000" can turn the cover off;
                        // failed replies leave needCreate true.
                        if (StringUtils.equals(resultJson.getString("errcode"), "0000")) {
                            JSONObject data = resultJson.getJSONObject("data");
                            JSONArray invoiceData = null;
                            JSONArray attachment = null;
                            // The lists are read from the "data" object when present, otherwise
                            // from the top level of the reply.
                            if (data != null) {
                                invoiceData = data.getJSONArray("invoiceData");
                                attachment = data.getJSONArray("attachment");
                            } else {
                                invoiceData = resultJson.getJSONArray("invoiceData");
                                attachment = resultJson.getJSONArray("attachment");
                            }
                            // The cover is skipped only when both lists are missing or empty.
                            if ((invoiceData == null || invoiceData.isEmpty()) && (attachment == null || attachment.isEmpty())) {
                                logger.info("【发票云服务】保存服务，未查询到发票或附件信息，不生成封面");
                                needCreate = false;
                            }
                        }
                    }
                }
            }
        }
        return needCreate;
    }

    private void saveInvoiceAndBill(Map<String, Object> configMap) throws ImcRimInvoiceBizException, Exception {
        // The request always has the same base keys, and values not resolved in configMap are sent
        // as null.
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(14);
        paramMap.put("billType", configMap.get("billType"));
        paramMap.put("billNo", configMap.get("billNo"));
        paramMap.put("billId", configMap.get("billId"));
        paramMap.put("entityId", configMap.get("entityId"));

        paramMap.put("orgId", configMap.get("orgId"));
        paramMap.put("billUser", configMap.get("billUser"));
        paramMap.put("verifyFlag", configMap.get("verifyFlag"));
        paramMap.put("status", configMap.get("status"));

        if (configMap.get("resource") == null) {
            // resource defaults to "4" when not supplied.
            paramMap.put("resource", "4");
        } else {
            paramMap.put("resource", configMap.get("resource"));
        }

        if (configMap.get("viewPage") == null) {
            // viewPage defaults to entityId, and appId below defaults to the app of the bill's
            // entity type, taken from the inherited billEntityType.
            paramMap.put("viewPage", configMap.get("entityId"));
        } else {
            paramMap.put("viewPage", configMap.get("viewPage"));
        }

        if (configMap.get("appId") == null) {
            paramMap.put("appId", billEntityType.getAppId());
        } else {
            paramMap.put("appId", configMap.get("appId"));
        }

        if (configMap.get("invoiceData") == null) {
            // An empty array is sent when no invoice rows were built, so the key is never null.
            paramMap.put("invoiceData", new JSONArray());
        } else {
            paramMap.put("invoiceData", configMap.get("invoiceData"));
        }

        // The optional keys are added only when present, so the service never gets them as null.
        if (configMap.get("coverData") != null) {
            paramMap.put("coverData", configMap.get("coverData"));
        }
        if (configMap.get("updateAttachRelation") != null) {
            paramMap.put("updateAttachRelation", configMap.get("updateAttachRelation"));
        }
        if (configMap.get("attachData") != null) {
            paramMap.put("attachData", configMap.get("attachData"));
        }

        logger.info("【发票云服务】保存服务，更新发票云状态，请求参数：{}", JSON.toJSONString(paramMap));
        @SuppressWarnings("unchecked")
        Map<String, Object> rawResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object[]{paramMap});

        logger.info("【发票云服务】保存服务，更新发票云状态， 返回结果：{}", JSON.toJSONString(rawResult));
        // Any errcode other than "0000", including a missing one, becomes
        // ImcRimInvoiceBizException with the service's description.
        if (!StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            throw new ImcRimInvoiceBizException(String.format(ResManager.loadKDString("保存发票关系失败，%s，请联系管理员", "SaveInvoiceAction_3", "bos-ext-imc"), rawResult.get("description")));// 保存发票关系失败， description error进行提示
        }

    }

    /**
     * Looks up the image record by bill id and entity name, and returns the empty string rather
     * than null when none exists.
     */
    private String getImageNumber(String entityName, long billId) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(String.valueOf(billId));
        imageInfo.setBilltype(entityName);
        logger.info("getImageNumber param: " + entityName + ", " + billId);
        ImageInfo result = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (result == null) {
            logger.info("【发票云服务】保存服务，影像编码未查询到");
            return "";
        } else {
            logger.info("【发票云服务】保存服务，影像编码: {}", result.getImageNo());
            return result.getImageNo();
        }
    }

    /**
     * Builds the image record from fields named by the raw snake_case keys bill_no, bill_user and
     * bill_company; the creator and org are primary keys in string form, "0" when they cannot be
     * parsed.
     */
    private String createImageNumber(String opKey, DynamicObject dataEntity, JSONObject param) {
        String imageNum = "";
        try {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(dataEntity.getPkValue().toString());
            imageInfo.setBillNo(dataEntity.getString(param.getString("bill_no")));
            imageInfo.setCreator("" + getDynamicObjectLongValue(dataEntity.getDynamicObject(param.getString("bill_user"))));
            imageInfo.setBilltype(dataEntity.getDynamicObjectType().getName());
            imageInfo.setOrgId("" + getDynamicObjectLongValue(dataEntity.getDynamicObject(param.getString("bill_company"))));
            imageNum = ImageServiceHelper.createImageInfo(imageInfo);
            logger.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码成功：{}", imageNum);
        } catch (Exception e) {
            // showKDBizException throws, so a creation failure aborts the operation before the
            // image number is written back.
            showKDBizException(opKey, e);
            logger.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码失败,异常类型：{}", e);
        }
        //将影像编码放回单据
        if (StringUtils.isNotBlank(param.getString("bill_imageno"))
                && dataEntity.getDynamicObjectType().getProperty(param.getString("bill_imageno")) != null) {
            dataEntity.set(param.getString("bill_imageno"), imageNum);
        }
        return imageNum;
    }

    private void delImgNo(String imageNo) {
        // Runs in its own new transaction, so the deletion commits even though the outer operation
        // is rolling back.
        try (final TXHandle h = TX.requiresNew()) {
            try {
                String userName = RequestContext.get().getUserName();
                ImageServiceHelper.deleteImage(imageNo, userName, null);
            } catch (Throwable e) {
                // A failed deletion rolls back only this inner transaction and is rethrown to
                // rollbackOperation.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * A new list on every call; its size also sets the capacity of the missing-key list in
     * initConfigParam.
     */
    private List<String> getCustomConfigParam() {
        return Lists.newArrayList("billType",
                "billNo", "billId", "entityId", "orgId", "billUser", "verifyFlag", "status", "resource", "viewPage", "appId", "companyInfo",
                "invoiceData", "coverData", "updateAttachRelation", "attachData");
    }

    /**
     * Splits on underscores and capitalises the first letter of each later segment: "only_print"
     * becomes "onlyPrint" and "bill_imageno" becomes "billImageno". An empty middle segment, as in
     * "a__b", makes substring throw.
     */
    private String toCamelCase(String key) {
        String[] strArr = key.split("_");
        StringBuilder sb = new StringBuilder();
        sb.append(strArr[0]);
        for (int i = 1; i < strArr.length; i++) {
            String start = strArr[i].substring(0, 1);
            String end = strArr[i].substring(1);
            start = start.toUpperCase();
            strArr[i] = start + end;
            sb.append(strArr[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the primary key of a DynamicObject, or otherwise the parsed text of the value; null
     * or text that is not a number, such as "abc", gives 0.
     */
    private long getDynamicObjectLongValue(Object value) {
        try {
            if (value instanceof DynamicObject) {
                return Long.parseLong(((DynamicObject) value).getPkValue().toString());
            }
            return Long.parseLong(value.toString());
        } catch (Exception e) {
            return 0;
        }
    }
}
