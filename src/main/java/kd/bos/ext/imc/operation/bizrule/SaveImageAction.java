/*
 * Saves a bill's document images to an external image service as a configurable operation rule.
 * Before the transaction it makes sure each bill has an id and an image number, creating the
 * number if none exists. It records the new numbers in the rule's parameter JSON so that
 * rollbackOperation can delete them. After the transaction it builds a request per bill from
 * operation variables, rule configuration, bill fields, attachments and an optional PDF cover,
 * then calls the remote saveImage service. Bills whose call fails are dropped from the operation's
 * data entities.
 */
package kd.bos.ext.imc.operation.bizrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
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
import kd.bos.util.CollectionUtils;

/**
 * <pre>
 *    Description: 影像保存
 * </pre>
 */
public class SaveImageAction extends AbstractOpBizRuleAction {
    private static Log logger = LogFactory.getLog(SaveImageAction.class);


    /**
     * Each rule parameter named here holds a field name on the bill, and those fields are added to
     * the loaded properties so later steps can read them. Parameters that are absent give null and
     * are filtered out, so only configured fields are requested.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        JSONObject config = JSONObject.parseObject(getBizRule().getParameter());
        List<String> paramKey = Lists.newArrayList("bill_no", "bill_id", "bill_user", "bill_company", "bill_image_no",
                "bill_entry_type", "bill_entry_id", "bill_entry_serial_no");

        e.getFieldKeys().addAll(paramKey.stream().map(v -> config.getString(v)).filter(v -> v != null).collect(Collectors.toList()));
    }

    /**
     * Runs inside the operation before its transaction, so a thrown KDBizException from
     * createImageNumber aborts the whole operation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<String> imgNoList = Lists.newArrayList();
        DynamicObject[] dataEntities = e.getDataEntities();
        JSONObject param = JSONObject.parseObject(getBizRule().getParameter());
        logger.info("[保存影像]参数{}", param);
        for (DynamicObject dataEntity : dataEntities) {
            long billid = (Long) dataEntity.getPkValue();
            // New bills have a zero key. An id is generated and stored first so that the image
            // lookup and the image record below are keyed by a real bill id.
            if (billid == 0) {
                billid = ORM.create().genLongId(dataEntity.getDataEntityType());
                dataEntity.set("id", billid);
            }

            String imageNumber = getImageNumber(dataEntity.getDynamicObjectType().getName(), (Long)dataEntity.getPkValue());
            // getImageNumber returns "" when the service has no record, so only bills without an
            // existing image get a new number, and only those numbers are listed for rollback.
            if (StringUtils.isBlank(imageNumber)) {
                imageNumber = createImageNumber(e.getOperationKey(), dataEntity, param);
                imgNoList.add(imageNumber);
            }
        }
        // The new numbers travel in the rule's own parameter string, the one state shared with
        // rollbackOperation. They are only written when at least one number was created.
        if (!imgNoList.isEmpty()) {
            param.put("newImgNo", imgNoList);
            getBizRule().setParameter(param.toJSONString());
        }
    }

    /**
     * Deletes every image number created in beforeExecuteOperationTransaction, then removes the
     * list so a later rollback does not delete them again.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        JSONObject param = JSONObject.parseObject(getBizRule().getParameter());
        JSONArray imgNoList = param.getJSONArray("newImgNo");
        if (imgNoList != null) {
            for (int i = 0; i < imgNoList.size(); i++) {
                String imgNo = imgNoList.getString(i);
                delImgNo(imgNo);
            }
            param.remove("newImgNo");
            getBizRule().setParameter(param.toJSONString());
        }
    }

    /**
     * Runs after the transaction. Each bill is processed on its own, and a failure is logged
     * instead of thrown, so the other bills still get their images pushed.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
        JSONObject param = JSONObject.parseObject(getBizRule().getParameter());
        // Maps the camelCase request key back to the rule's snake_case key, e.g.
        // "bill_entry_serial_no" becomes "billEntrySerialNo" and points to "bill_entry_serial_no".
        // Collectors.toMap throws if two rule keys convert to the same camelCase name.
        Map<String, String> paraMapKey = param.keySet().stream().collect(Collectors.toMap(v -> toCamelCase(v), v -> v));
        DynamicObject[] dataEntities = evt.getDataEntities();
        List<DynamicObject> successList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            try {
                executeService(param, dataEntity, paraMapKey);
                successList.add(dataEntity);
            } catch (Exception e) {
                logger.info("【发票云服务】保存服务，错误：{}",param);
                logger.error(e);
            }
        }

        // Only bills whose push succeeded stay in the data entities, so later plugins see the
        // failed bills removed.
        evt.setDataEntities(successList.toArray(new DynamicObject[successList.size()]));
    }

    private void executeService(JSONObject param, DynamicObject dataEntity, Map<String, String> paraMapKey) throws ImcRimInvoiceBizException, Exception {
        Map<String, Object> configMap = initConfigParam(param, dataEntity, paraMapKey, true);
        logger.info("【发票云服务】保存影像服务，转换后的参数：{}", configMap);
        saveInvoiceAndBill(configMap);
    }

    /**
     * Builds the flat request map for the remote service, defaulting absent keys to "" (and
     * syncAws and appendAttachOnly to "0").
     */
    private void saveInvoiceAndBill(Map<String, Object> configMap) throws ImcRimInvoiceBizException, Exception {
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(11);
        paramMap.put("billType", configMap.getOrDefault("billType", ""));
        paramMap.put("billNo", configMap.getOrDefault("billNo", ""));
        paramMap.put("billId", configMap.getOrDefault("billId", ""));
        paramMap.put("billUser", configMap.getOrDefault("billUser", ""));
        paramMap.put("billCompany", configMap.getOrDefault("billCompany", ""));
        paramMap.put("billImageNo", configMap.getOrDefault("billImageNo", ""));
        paramMap.put("resource", "service_sync");
        paramMap.put("coverBase64", configMap.getOrDefault("coverBase64", ""));
        paramMap.put("coverPath", configMap.getOrDefault("coverPath", ""));
        paramMap.put("coverType", configMap.getOrDefault("coverType", ""));
        paramMap.put("attachList", configMap.get("attachList"));
        paramMap.put("attachPanelKey", configMap.getOrDefault("attachPanelKey", ""));
        paramMap.put("print", configMap.getOrDefault("print", ""));
        paramMap.put("formId", configMap.getOrDefault("formId", ""));
        paramMap.put("syncAws", configMap.getOrDefault("syncAws", "0"));
        paramMap.put("appendAttachOnly", configMap.getOrDefault("appendAttachOnly", "0"));
        paramMap.put("billEntryType", configMap.getOrDefault("billEntryType", ""));
        paramMap.put("billEntryId", configMap.getOrDefault("billEntryId", ""));
        paramMap.put("billEntrySerialNo", configMap.getOrDefault("billEntrySerialNo", ""));
        paramMap.put("invoicePanelKey", configMap.getOrDefault("invoicePanelKey", ""));
        paramMap.put("invoiceSize", configMap.getOrDefault("invoiceSize", ""));
        // getOrDefault only replaces absent keys. A key present with a null value, as a bill field
        // can give, still comes through as null, so these checks replace null with -1 or an empty
        // JSONArray.
        if (configMap.get("invoiceSize") == null) {
            paramMap.put("invoiceSize", -1);
        }

        if (configMap.get("attachList") == null) {
            paramMap.put("attachList", new JSONArray());
        }
        if (configMap.get("billEntryId") == null) {
            paramMap.put("billEntryId", new JSONArray());
        }
        if (configMap.get("billEntrySerialNo") == null) {
            paramMap.put("billEntrySerialNo", new JSONArray());
        }

        // The whole converted configuration is also sent as it is, next to the flattened fields.
        paramMap.put("saveImageConfig", configMap);
        logger.info("【发票云服务】保存服务，推送影像，请求参数：{}", JSON.toJSONString(paramMap));
        Map<String, Object> rawResult = (Map) DispatchServiceHelper.invokeBizService("imc", "bds", "YXZSService", "saveImage",
                new Object[]{paramMap});
        logger.info("【发票云服务】保存服务，推送影像， 返回结果：{}", JSON.toJSONString(rawResult));
        // The service reports success with errcode "0000". Any other code, or a missing one,
        // throws, so afterExecuteOperationTransaction leaves this bill out of the success list.
        if (!StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            throw new ImcRimInvoiceBizException(String.format(ResManager.loadKDString("推送影像失败，%s ，请联系管理员", "SaveImageAction_0", "bos-ext-imc", new Object[0]), rawResult.get("description")));
        }
    }

    /**
     * Builds the per-bill configuration from two sources. Operation variables win: any key from
     * getCustomConfigParam present there is copied as it is. Each remaining key is resolved from
     * the rule parameter, usually as a field name read from the bill.
     */
    private Map<String, Object> initConfigParam(JSONObject param, DynamicObject dataEntity, Map<String, String> paraMapKey, boolean createPdf) {
        Map<String, Object> configParam = Maps.newHashMapWithExpectedSize(8);

        Map<String, String> opVariables = getOption().getVariables();
        logger.info("【发票云服务】保存服务，传入参数：{}", opVariables);
        logger.info("【发票云服务】保存服务，配置参数：{}", param.toJSONString());

        List<String> noneParam = Lists.newArrayListWithExpectedSize(getCustomConfigParam().size());
        for (String key : getCustomConfigParam()) {
            String value = opVariables.get(key);
            if (value != null) {
                configParam.put(key, value);
            } else {
                noneParam.add(key);
            }
        }

        // paraMapKey turns the camelCase key into the rule's snake_case key. If the rule lacks
        // that key, configValue is null and most branches add nothing.
        for (String noneKey : noneParam) {
            String configValue = param.getString(paraMapKey.get(noneKey));
            if (StringUtils.equals(noneKey, "billId")) {
                // A configured "id" means the primary key. Any other value is read only when the
                // bill has a property of that name.
                if (StringUtils.equals(configValue, "id")) {
                    configParam.put(noneKey, dataEntity.getPkValue().toString());
                } else if (dataEntity.getDynamicObjectType().getProperty(configValue) != null) {
                    configParam.put(noneKey, dataEntity.get(configValue));
                }
            } else if (StringUtils.equals(noneKey, "billImageNo")) {
                // The image number always comes from the image service, not from the
                // configuration. It is copied into the configured bill field when that field
                // exists, and it is "" when none is found.
                String imageNumber = getImageNumber(dataEntity.getDynamicObjectType().getName(), (Long)dataEntity.getPkValue());
                if (dataEntity.getDynamicObjectType().getProperty(configValue) != null) {
                    dataEntity.set(configValue,imageNumber);
                }
                configParam.put(noneKey, imageNumber);
            } else if (StringUtils.equals(noneKey, "billNo")) {
                if (dataEntity.getDynamicObjectType().getProperty(configValue) != null) {
                    configParam.put(noneKey, dataEntity.get(configValue));
                }
            } else if (StringUtils.equals(noneKey, "billType")) {
                if (StringUtils.isNotBlank(configValue)) {
                            // The configured value is used as the primary key of a
                            // rim_expense_type record, and the request carries that record's
                            // number instead. A blank value is passed through unchanged.
                            final DynamicObject billTypeDobj = BusinessDataServiceHelper.loadSingle(configValue, "rim_expense_type", "number");
                            configValue = billTypeDobj.getString("number");
                }
                configParam.put(noneKey, configValue);
            } else if (StringUtils.equals(noneKey, "billUser") || StringUtils.equals(noneKey, "billCompany")) {
                if (dataEntity.getDynamicObjectType().getProperty(configValue) != null) {
                    // User and company fields are usually references, so their primary key is sent
                    // as a long. Values that cannot be parsed become 0.
                    configParam.put(noneKey, getDynamicObjectLongValue(dataEntity.get(configValue)));
                }
            } else if (StringUtils.equals(noneKey, "billEntryType")) {
                // Same lookup as billType, but the key is added only when a value is configured.
                if (StringUtils.isNotBlank(configValue)) {
                            final DynamicObject billTypeDobj = BusinessDataServiceHelper.loadSingle(configValue, "rim_expense_type", "number");
                            configValue = billTypeDobj.getString("number");
                            configParam.put(noneKey, configValue);
                }

            } else if (StringUtils.equals(noneKey, "billEntryId") || StringUtils.equals(noneKey, "billEntrySerialNo")) {
                // Expects "entryKey.fieldKey"; collects that field from every entry row, and adds
                // nothing when no non-blank value is found.
                if (StringUtils.isNotBlank(configValue)) {
                    JSONArray resultList = getRealValues(configValue, dataEntity);
                    if (resultList.size() != 0) {
                        configParam.put(noneKey, resultList);
                    }
                }
            } else if (configValue != null) {
                configParam.put(noneKey, configValue);
            }
        }

        // Order matters. getAttachment replaces attachList with the panel attachments, and
        // getAttachmentTab then appends to whatever attachList holds. Running them the other way
        // would lose the tab attachments.
        if (StringUtils.isNotBlank(param.getString("print"))) {
            createPdf(param, dataEntity, configParam);
        }

        if (StringUtils.isNotBlank(configParam.get("attachPanelKey"))) {
            getAttachment(param, dataEntity, configParam);
        }

        if (StringUtils.isNotBlank(configParam.get("attachPanelTabKey"))) {
            getAttachmentTab(dataEntity, configParam);
        }

        if (StringUtils.isNotBlank(configParam.get("invoicePanelKey"))) {
            getInvoiceInfo(dataEntity, configParam);
        }
        return configParam;
    }

    /**
     * Example: "entryentity.seq" returns the non-blank seq value of each row of entryentity. A
     * value without exactly one dot, or an empty collection, gives an empty array.
     */
    private JSONArray getRealValues(String configValue, DynamicObject dataEntity) {
        String[] keyArray = configValue.split("\\.");
        if (keyArray.length == 2) {
            String parentKey = keyArray[0];
            String entryKey = keyArray[1];
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(parentKey);
            if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                JSONArray resultList = new JSONArray();
                for (DynamicObject row : dynamicObjectCollection) {
                    String value = row.getString(entryKey);
                    if (StringUtils.isNotBlank(value)) {
                        resultList.add(value);
                    }
                }
                return resultList;
            }
        }
        return new JSONArray();
    }

    /**
     * invoiceSize is the row count of the configured collection field, or -1 when the field is not
     * a collection; saveInvoiceAndBill uses the same -1 when no size is known.
     */
    private void getInvoiceInfo(DynamicObject dataEntity, Map<String, Object> configParam) {
        int invoiceSize = -1;
        String invoicePanelKey = (String) configParam.get("invoicePanelKey");
        if (StringUtils.isNotEmpty(invoicePanelKey)) {
            Object obj = dataEntity.get(invoicePanelKey);
            if (obj instanceof DynamicObjectCollection) {
                DynamicObjectCollection invColl = (DynamicObjectCollection) obj;
                invoiceSize = invColl.size();
            }
        }
        configParam.put("invoicePanelKey", invoicePanelKey);
        configParam.put("invoiceSize", invoiceSize);
    }

    /**
     * attachList may already hold a JSON string from an operation variable, or a JSONArray from
     * getAttachment. Either form is kept, and the tab results are appended to it.
     */
    private void getAttachmentTab(DynamicObject dataEntity, Map<String, Object> configParam) {
        JSONArray attachArr = new JSONArray();
        Object attachArrOfOld = configParam.get("attachList");
        if (StringUtils.isNotBlank(attachArrOfOld)) {
            attachArr = attachArrOfOld instanceof String ? JSON.parseArray((String) attachArrOfOld) : (JSONArray) attachArrOfOld;
        }
        // The key holds rules separated by "|", each of the form
        // "path:target=source,target=source", for example
        // "entry[].files:fileName=name,filePath=url".
        for (String attachTabConfig : configParam.get("attachPanelTabKey").toString().split("\\|")) {
            findObj(dataEntity, attachTabConfig, attachArr);
        }
        logger.info("[影像保存]取到的附件{}", attachArr.size());
        configParam.put("attachList", attachArr);
    }

    /**
     * Malformed rules without exactly one ":" are skipped. Each object found by the path becomes
     * one JSON entry, its keys taken from the left side of each mapping.
     */
    private static void findObj(DynamicObject dataEntity, String attachTabConfig, JSONArray fileList) {
        String[] split = attachTabConfig.split(":");
        if (split.length != 2) {
            return;
        }
        String objKeys = split[0];
        String[] mappings = split[1].split(",");
        ArrayList<DynamicObject> subFileList = new ArrayList<>();
        findObj0(dataEntity, objKeys, subFileList);
        for (DynamicObject dyObj : subFileList) {
            JSONObject attach = new JSONObject();
            for (String mapping : mappings) {
                String[] mapSplit = mapping.split("=");
                String subKey = mapSplit[1];
                Object o = dyObj.get(subKey);
                // Multilingual fields are reduced to the text of the current locale, so the
                // request holds plain strings.
                if (o instanceof OrmLocaleValue) {
                    String localeValue = ((OrmLocaleValue) o).getLocaleValue();
                    attach.put(mapSplit[0], localeValue);
                } else {
                    attach.put(mapSplit[0], o);
                }
            }
            fileList.add(attach);
        }
    }

    /**
     * Reads the attachments of each panel key (separated by ";") from the attachment service. It
     * turns each one into filePath, fileName and fileExt, and adds type details matched by uid
     * from the optional attachment entry. The result replaces any attachList given before.
     */
    private void getAttachment(JSONObject param, DynamicObject dataEntity, Map<String, Object> configParam) {
        JSONArray attachArr = new JSONArray();
        HashMap<String, JSONObject> attachTypeMap = new HashMap<>();
        String attachPanelKey = (String) configParam.get("attachPanelKey");
        String attachPanelEntryKey = (String) configParam.get("attachPanelEntryKey");

        String attachUidKey = (String) configParam.get("attachUidKey");
        String attachTypeKey = (String) configParam.get("attachTypeKey");
        String attachSubTypeKey = (String) configParam.get("attachSubTypeKey");
        String attachIsPaperKey = (String) configParam.get("attachIsPaperKey");
        String attachIsPaperRel = (String) configParam.get("attachIsPaperRel");

        JSONObject attachIsPaperRelJson = getAttachIsPaperRelJson(attachIsPaperRel);

        // Each entry row links an attachment uid to its type, subtype and paper flag. The flag
        // text is turned into a code by getAttachIsPaperRelJson. Rows with the same uid overwrite
        // one another.
        if (StringUtils.isNotEmpty(attachPanelEntryKey)) {
            DynamicObjectCollection attachEntrys = dataEntity.getDynamicObjectCollection(attachPanelEntryKey);
            for (DynamicObject attachEntry : attachEntrys) {
                JSONObject attachTypeJson = new JSONObject();
                String attachUid = attachEntry.getString(attachUidKey);
                attachTypeJson.put("attchType", attachEntry.getString(attachTypeKey));
                attachTypeJson.put("attchSubType", attachEntry.getString(attachSubTypeKey));
                attachTypeJson.put("eleImage", attachIsPaperRelJson.getString(attachEntry.getString(attachIsPaperKey)));
                logger.info("添加附件信息{}", attachTypeJson);
                attachTypeMap.put(attachUid, attachTypeJson);
            }
        }


        String formId = dataEntity.getDynamicObjectType().getName();
        List<Map<String, Object>> attachList = new ArrayList<>();
        if (attachPanelKey != null) {
            String[] attachPanelKeyArr = attachPanelKey.split(";");
            for (int i = 0; i < attachPanelKeyArr.length; i++) {
                attachList.addAll(AttachmentServiceHelper.getAttachments(formId, dataEntity.getPkValue(), attachPanelKeyArr[i]));
            }
        }

        for (Map<String, Object> attach : attachList) {
            JSONObject attachInfo = new JSONObject();
            String url = (String) attach.get("relativeUrl");
            // The relative URL is preferred, and the full url is used only when it is blank.
            if (StringUtils.isBlank(url)) {
                url = (String) attach.get("url");
            }

            attachInfo.put("filePath", url);
            attachInfo.put("fileName", attach.get("name"));
            attachInfo.put("fileExt", attach.get("type"));

            String uid = attach.get("uid").toString();
            JSONObject attachTypeInfo = attachTypeMap.get(uid);
            if (attachTypeInfo != null) {
                attachInfo.putAll(attachTypeInfo);
            }

            attachArr.add(attachInfo);
        }
        configParam.put("attachPanelKey", attachPanelKey);
        configParam.put("attachList", attachArr);
        configParam.put("formId", formId);

    }

    /**
     * The cover is created only for bills that already have an image number. When the PDF is empty
     * or missing, the cover keys stay unset and saveInvoiceAndBill sends "".
     */
    private void createPdf(JSONObject param, DynamicObject dataEntity, Map<String, Object> configParam) {
        if (!needCreatePdf(param)) {
            logger.info("【发票云服务】保存服务，无需生成封面");
            return;
        }

        String templateFormId = param.getString("print");
        if (StringUtils.isNotBlank(templateFormId)) {
            String formId = dataEntity.getDynamicObjectType().getName();

            String imageNumber = getImageNumber(formId, (Long)dataEntity.getPkValue());
            if (StringUtils.isNotBlank(imageNumber)) {

                byte[] imagePdf = CoverUtils.createSinglePdf("", templateFormId, formId, dataEntity.getPkValue());
                if (imagePdf != null && imagePdf.length > 0) {
                    // The PDF bytes are sent inline as a Base64 string with coverType "pdf", not
                    // as a file path.
                    String base64Str = new String(Base64.getEncoder().encode(imagePdf));
                    configParam.put("coverBase64", base64Str);
                    configParam.put("coverType", "pdf");
                    configParam.put("print", templateFormId);
                } else {
                    logger.info("【发票云服务】保存服务，未获取到pdf文件流");
                }

            } else {
                logger.info("【发票云服务】保存服务，未获取到影像编号");
            }

        }
    }

    private boolean needCreatePdf(JSONObject param) {
        return StringUtils.isNotBlank(param.getString("print"));
    }

    /**
     * Looks up the image record by bill type (entity name) and bill id. It returns "" rather than
     * null when none exists, which is what the callers' isBlank checks rely on.
     */
    private String getImageNumber(String entityName, Long billId) {
        logger.info("getImageNumber param: " + entityName  + ", " + billId);
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(String.valueOf(billId));
        imageInfo.setBilltype(entityName);
        ImageInfo result = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (result == null) {
            logger.info("【发票云服务】保存服务，影像编码未查询到");
            return "";
        }

        logger.info("【发票云服务】保存服务，影像编码: {}", result.getImageNo());
        return result.getImageNo();
    }

    /**
     * Creates the image record with the bill number, creator and organisation, read from the
     * fields named by the bill_no, bill_user and bill_company rule parameters.
     */
    private String createImageNumber(String opKey, DynamicObject dataEntity, JSONObject param) {
        String imageNum = "";
        try {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(dataEntity.getPkValue().toString());
            imageInfo.setBillNo(dataEntity.getString(param.getString("bill_no")));
            imageInfo.setCreator(getDynamicObjectLongValue(dataEntity.get(param.getString("bill_user"))) + "");

            imageInfo.setBilltype(dataEntity.getDynamicObjectType().getName());
            imageInfo.setOrgId(getDynamicObjectLongValue(dataEntity.get(param.getString("bill_company"))) + "");

            imageNum = ImageServiceHelper.createImageInfo(imageInfo);
            logger.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码成功：{}", imageNum);
        } catch (Exception e) {
            logger.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码失败", e);

            logger.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码失败{} {}", opKey, param);

            // showKDBizException always throws, so on failure the code below is not reached and
            // the operation stops with a business error.
            showKDBizException(opKey, e);
            logger.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码失败,异常类型：{}", e);
        }

        // The new number is written into the bill only when bill_image_no names a property that
        // exists on the entity.
        if (StringUtils.isNotBlank(param.getString("bill_image_no")) && dataEntity.getDynamicObjectType().getProperty(param.getString("bill_image_no")) != null) {
            dataEntity.set(param.getString("bill_image_no"), imageNum);
        }

        return imageNum;
    }

    /**
     * A reference gives its primary key, and any other value is parsed from its text. A null, a
     * non-numeric value or a failed parse returns 0 after logging.
     */
    private long getDynamicObjectLongValue(Object value) {
        try {
            if (value instanceof DynamicObject) {
                return Long.parseLong(((DynamicObject) value).getPkValue().toString());
            }
            return Long.parseLong(value.toString());
        } catch (Exception e) {
            logger.info(value + "");
            logger.error(e);
            return 0;
        }

    }

    /**
     * The camelCase keys that may be supplied as operation variables or resolved from rule
     * parameters. A new list is built on each call.
     */
    private List<String> getCustomConfigParam() {
        return Lists.newArrayList("billType", "billNo", "billId", "billUser", "billCompany", "billImageNo",
                "coverBase64", "coverPath", "coverType", "attachPanelKey", "attachList", "needCover",
                "needAttach", "syncAws", "billEntryType", "billEntryId", "billEntrySerialNo", "attachPanelEntryKey",
                "attachUidKey", "attachTypeKey", "attachSubTypeKey", "attachIsPaperKey", "attachIsPaperRel", "appendAttachOnly", "invoicePanelKey", "attachPanelTabKey");
    }

    /**
     * Wraps the cause in a KDBizException whose message names the operation (see getServiceName)
     * and the cause's message. It never returns normally.
     */
    private void showKDBizException(String opKey, Exception e) {
        logger.error("【发票云服务】保存服务，错误日志：", e);
        String errorInfoFormat = ResManager.loadKDString("执行%1$s失败，原因：%2$s", "SaveImageAction_2", "bos-ext-imc",
                new Object[0]);
        String errorInfo = String.format(errorInfoFormat, getServiceName(opKey), e.getMessage());
        throw new KDBizException(e, new ErrorCode("SaveInvoiceAction,afterExecuteOperationTransaction", errorInfo),
                new Object[0]);
    }

    /**
     * Uses the localized operation name from the operation metadata when it is a map, and falls
     * back to the operation key.
     */
    private String getServiceName(String opKey) {
        String serviceName = opKey;

        if (operateMeta.get("name") != null && operateMeta.get("name") instanceof Map) {
            serviceName = LocaleString.fromMap((Map) operateMeta.get("name")).getLocaleValue();
        }

        return serviceName;
    }

    /**
     * Example: "bill_image_no" gives "bill" + "Image" + "No" = "billImageNo". Each segment after
     * the first must be non-empty, because substring(0, 1) throws on an empty segment such as one
     * between doubled underscores.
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

    private void delImgNo(String imageNo) {
        // The deletion runs in its own new transaction, so it is not undone with the operation
        // being rolled back. On error that transaction is marked for rollback and the error is
        // rethrown, which stops deletion of any remaining numbers.
        try(TXHandle h = TX.requiresNew()) {
            try {
                String userName = RequestContext.get().getUserName();
                ImageServiceHelper.deleteImage(imageNo, userName, null);
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
    }

    /**
     * Parses "key=label;key=label" into a map from key to code. The three known labels map to "0",
     * "1" and "2", and any other label maps to "".
     */
    private JSONObject getAttachIsPaperRelJson(String attachIsPaperRel) {
        JSONObject attachIsPaperRelJson = new JSONObject();
        if (StringUtils.isNotEmpty(attachIsPaperRel)) {
            String[] entryStrArr = attachIsPaperRel.split(";");

            for (String entryStr : entryStrArr) {
                String[] split = entryStr.split("=");
                String eleImage = "";
                switch (split[1]) {
                    case "纸质":
                        eleImage = "0";
                        break;
                    case "电子":
                        eleImage = "1";
                        break;
                    case "待定":
                        eleImage = "2";
                        break;
                }
                attachIsPaperRelJson.put(split[0], eleImage);
            }
        }
        return attachIsPaperRelJson;
    }

    /**
     * Walks a dotted path recursively. A segment ending in "[]" is a collection whose rows are
     * each walked, and any other segment is a single reference. For example, "entry[].files[]"
     * adds every files row of every entry row to objList. A null reference ends that branch
     * without adding anything.
     */
    private static void findObj0(DynamicObject dyObj, String objKeys, ArrayList<DynamicObject> objList) {
        if (dyObj == null || StringUtils.isEmpty(objKeys)) {
            return;
        }
        if (objKeys.contains(".")) {
            String objKey = objKeys.substring(0, objKeys.indexOf("."));
            String lastObjKey = objKeys.substring(objKeys.indexOf(".") + 1);
            if (objKey.contains("[]")) {
                objKey = objKey.replace("[]", "");
                DynamicObjectCollection arr = dyObj.getDynamicObjectCollection(objKey);
                for (int i = 0; i < arr.size(); i++) {
                    findObj0(arr.get(i), lastObjKey, objList);
                }
            } else {
                findObj0(dyObj.getDynamicObject(objKey), lastObjKey, objList);
            }
        } else {
            if (objKeys.contains("[]")) {
                objKeys = objKeys.replace("[]", "");
                DynamicObjectCollection arr = dyObj.getDynamicObjectCollection(objKeys);
                for (int i = 0; i < arr.size(); i++) {
                    objList.add(arr.get(i));
                }
            } else if (dyObj.getDynamicObject(objKeys) != null) {
                objList.add(dyObj.getDynamicObject(objKeys));
            }
        }
    }
}
