/*
 * Runs five scenarios in order against the platform helpers and the imc plugins: pushing upstream
 * bills through the conversion plugin, saving images, saving invoice relations, deleting images,
 * and opening the attachment-delete page. Each scenario first seeds data through
 * BusinessDataServiceHelper or AttachmentServiceHelper. It then drives one plugin through action
 * and operate, or calls it directly, and reads the result back from YXZSService, FpzsService or
 * the view. The bills returned by saveImage are the input of deleteImage, so saveImage must run
 * first. Each scenario ends with a refused or invalid case and prints its exception or shortened
 * result.
 */
package kd.bos.ext.imc.example;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.imc.formplugin.botp.UpstreamToOriginalPlugin;
import kd.bos.ext.imc.operation.DelAtttInvoiceOperate;
import kd.bos.ext.imc.operation.bizrule.DeleteImageAction;
import kd.bos.ext.imc.operation.bizrule.SaveImageAction;
import kd.bos.ext.imc.operation.bizrule.SaveInvoiceAction;
import kd.bos.form.FormShowParameter;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.imc.bds.YXZSService;
import kd.imc.rim.FpzsService;

/**
 * 示例：代替平台为每个插件准备数据、按平台的顺序调用事件，并打印结果；测试也用它的 row、action、operate、convert。
 */
public class ImcPluginExample {
    /**
     * USER and ORG back the applier and company references of every expense bill. ORG also carries
     * the enterprise link that the push scenario needs.
     */
    private static final DynamicObjectType USER = new DynamicObjectType("bos_user", "name");
    private static final DynamicObjectType ORG = new DynamicObjectType("bdm_org", "name", "epinfo");
    /**
     * One panel key is used both when uploading attachments and in every rule config, so the
     * plugins find the uploaded files under the same key.
     */
    private static final String PANEL = "attachmentpanel";

    /**
     * Order matters because deleteImage works on the bills that saveImage returned, and their
     * images must already exist in the image service.
     */
    public static void main(String[] args) {
        pushUpstreamBills();
        DynamicObject[] imageBills = saveImage();
        saveInvoice();
        deleteImage(imageBills);
        deleteAttachmentsPage();
    }

    /** 1. 上游单据下推开票申请单 */
    private static void pushUpstreamBills() {
        System.out.println("== 1. 下推开票申请单 ==");
        // The enterprise gives the bill's organization a name and number. The plugin test shows
        // that an organization without an enterprise fails with the enterprise-name message.
        DynamicObject epInfo = row(new DynamicObjectType("bdm_enterprise", "name", "number"), 11L, "name", "示例科技有限公司", "number", "91440300MA5EXAMPLE");
        DynamicObject org = row(ORG, 100L, "name", "示例组织", "epinfo", epInfo);
        DynamicObjectType taxClass = new DynamicObjectType("er_taxclasscode", "mergecode", "taxrate", "sumitem", "enable");
        // Tax class codes are matched by mergecode. Rate 13 is one or more, so it is read as a
        // percentage and ends as 0.13, while 0.06 is kept as it is.
        BusinessDataServiceHelper.save(org,
                row(taxClass, 21L, "mergecode", "1090511", "taxrate", new BigDecimal("13"), "sumitem", "0", "enable", "1"),
                row(taxClass, 22L, "mergecode", "3040201", "taxrate", new BigDecimal("0.06"), "sumitem", "0", "enable", "1"));

        DynamicObjectType itemType = new DynamicObjectType("sim_original_bill_item", "rowtype", "goodscode", "taxrate",
                "unitprice", "taxunitprice", "num", "amount", "tax", "taxamount");
        DynamicObjectType billType = new BillEntityType("sim", "sim_original_bill", "billno", "orgid", "hsbz", itemType);
        // 不含税：单价×数量求金额；金额÷数量求单价
        DynamicObject bhs = row(billType, 0L, "billno", "KP-001", "orgid", org, "hsbz", "0");
        // Given unit price and quantity, the amount is 100×3 = 300.00 and the tax is 39.00 at 13%.
        // That makes a tax-included amount of 339.00 and a tax unit price of 113.00000000.
        addItem(bhs, itemType, "1090511", "unitprice", "100", "num", "3");
        // Given amount and quantity, the unit price is 500÷4 = 125 and the tax is 30.00 at 6%. The
        // bill totals become 800.00, 69.00 and 869.00.
        addItem(bhs, itemType, "3040201", "amount", "500", "num", "4");
        // 含税：含税单价×数量求含税金额；含税金额÷含税单价求数量
        DynamicObject hs = row(billType, 0L, "billno", "KP-002", "orgid", org, "hsbz", "1");
        // The tax-included amount is 11.3×10 = 113.00, which splits into an amount of 100.00 and a
        // tax of 13.00.
        addItem(hs, itemType, "1090511", "taxunitprice", "11.3", "num", "10");
        // The quantity is 212÷106 = 2, with an amount of 200.00 and a tax of 12.00. This bill
        // totals 300.00, 25.00 and 325.00.
        addItem(hs, itemType, "3040201", "taxamount", "212", "taxunitprice", "106");
        // One conversion call rewrites the item fields of both bills and fills their header totals
        // in place.
        convert(bhs, hs);
        for (DynamicObject bill : new DynamicObject[]{bhs, hs}) {
            System.out.printf("%s hsbz=%s: invoiceamount=%s totaltax=%s totalamount=%s%n", bill.getString("billno"), bill.getString("hsbz"),
                    bill.get("invoiceamount"), bill.get("totaltax"), bill.get("totalamount"));
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                System.out.printf("  taxrate=%s unitprice=%s taxunitprice=%s num=%s amount=%s tax=%s taxamount=%s%n", item.get("taxrate"), item.get("unitprice"),
                        item.get("taxunitprice"), item.get("num"), item.get("amount"), item.get("tax"), item.get("taxamount"));
            }
        }

        // 错误：明细既无税收分类编码也无税率
        DynamicObject bad = row(billType, 0L, "billno", "KP-003", "orgid", org, "hsbz", "0");
        addItem(bad, itemType, null, "unitprice", "10", "num", "1");
        try {
            convert(bad);
        } catch (KDBizException e) {
            System.out.println("错误：" + e.getMessage());
        }
    }

    /**
     * Puts the bills into an ExtendedDataEntitySet under the sim_original_bill key and calls
     * afterConvert directly. The bills change in place, and a KDBizException raised by any bill
     * ends the whole call.
     */
    public static void convert(DynamicObject... bills) {
        ExtendedDataEntitySet entitySet = new ExtendedDataEntitySet();
        entitySet.add("sim_original_bill", bills);
        new UpstreamToOriginalPlugin().afterConvert(new AfterConvertEventArgs(entitySet));
    }

    /**
     * Values come in name/value pairs and each value is parsed as a BigDecimal. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-numeric string throws
     * NumberFormatException. Row type 2 marks an ordinary item; the plugin test shows that a type
     * 1 row is skipped.
     */
    private static void addItem(DynamicObject bill, DynamicObjectType itemType, String goodsCode, String... values) {
        DynamicObject item = row(itemType, 0L, "rowtype", "2", "goodscode", goodsCode);
        for (int i = 0; i < values.length; i += 2) {
            item.set(values[i], new BigDecimal(values[i + 1]));
        }
        bill.getDynamicObjectCollection("sim_original_bill_item").add(item);
    }

    /** 2. 保存影像 */
    private static DynamicObject[] saveImage() {
        System.out.println("== 2. 保存影像 ==");
        // Expense type 9001 is what bill_type in the config refers to, and the image service
        // reports its number FY01 as the bill type.
        BusinessDataServiceHelper.save(row(new DynamicObjectType("rim_expense_type", "number"), 9001L, "number", "FY01"));
        BillEntityType type = new BillEntityType("er", "er_dailyreimbursebill", "billno", "applier", "company", "imageno");
        // The saved bill carries id 2001. The created bill passes id 0, so row leaves its id unset
        // and the save action assigns a primary key.
        DynamicObject saved = expenseBill(type, 2001L, "FY-001");
        DynamicObject created = expenseBill(type, 0L, "FY-002");
        // Only bill 2001 gets panel attachments, so the created bill's image has an empty
        // attachment list.
        AttachmentServiceHelper.upload(type.getName(), 2001L, PANEL, Lists.newArrayList(
                attachment("a1", "发票.pdf", "pdf"), attachment("a2", "行程单.jpg", "jpg")));
        // The config maps the rule keys to this bill's own field names: number, id, applier,
        // company and image-number field, plus the attachment panel and the print template.
        String config = "{\"bill_type\":\"9001\",\"bill_no\":\"billno\",\"bill_id\":\"id\",\"bill_user\":\"applier\",\"bill_company\":\"company\","
                + "\"bill_image_no\":\"imageno\",\"attach_panel_key\":\"" + PANEL + "\",\"print\":\"er_dailyreimbursebill_print\"}";
        // The returned array holds only the bills whose push was accepted.
        DynamicObject[] result = operate(action(new SaveImageAction(), type, config), saved, created);
        for (DynamicObject bill : result) {
            Map<String, Object> image = YXZSService.getImage(bill.getPkValue().toString());
            List<Map<String, Object>> attachList = (List<Map<String, Object>>) image.get("attachList");
            System.out.printf("%s id=%s 影像编号=%s 影像服务：billImageNo=%s 附件=%s 封面=%s %d字节%n", bill.getString("billno"), bill.getPkValue(),
                    bill.getString("imageno"), image.get("billImageNo"), Lists.transform(attachList, a -> a.get("fileName")),
                    image.get("coverType"), Base64.getDecoder().decode((String) image.get("coverBase64")).length);
        }

        // 错误：调用方传入的单据id为空，推送被拒，单据从结果中剔除
        SaveImageAction refused = action(new SaveImageAction(), type, config);
        // An empty billId option variable makes the push refused. The bill is dropped from the
        // result instead of raising an exception, so left.length is 0.
        refused.getOption().setVariableValue("billId", "");
        DynamicObject[] left = operate(refused, expenseBill(type, 2003L, "FY-003"));
        System.out.println("错误：FY-003 推送被拒，结果中剩余单据数=" + left.length);
        // These bills now have images in the service and become the input of deleteImage.
        return result;
    }

    private static DynamicObject expenseBill(DynamicObjectType type, long id, String billNo) {
        // Every expense bill points to user 501 and organization 100, so the given type must have
        // applier and company fields.
        return row(type, id, "billno", billNo, "applier", row(USER, 501L, "name", "张三"), "company", row(ORG, 100L, "name", "示例组织"));
    }

    /**
     * Builds an attachment panel entry whose url and relativeUrl both derive from uid. The
     * relative URL, for example /attachment/u1, is what the image service later reports as
     * filePath.
     */
    public static Map<String, Object> attachment(String uid, String name, String type) {
        Map<String, Object> attachment = Maps.newHashMap();
        attachment.put("uid", uid);
        attachment.put("name", name);
        attachment.put("type", type);
        attachment.put("url", "http://localhost/attachment/" + uid);
        attachment.put("relativeUrl", "/attachment/" + uid);
        return attachment;
    }

    /** 3. 保存发票关系 */
    private static void saveInvoice() {
        System.out.println("== 3. 保存发票关系 ==");
        DynamicObjectType entryType = new DynamicObjectType("invoiceentry", "invoicecode", "invoiceno", "totalamount");
        // The invoice entry type is nested in the bill type, which gives every bill an
        // invoiceentry collection.
        BillEntityType type = new BillEntityType("er", "er_publicreimbursebill", "billno", "applier", "org", "imageno", entryType);
        DynamicObject single = invoiceBill(type, entryType, 3001L, "DG-001");
        AttachmentServiceHelper.upload(type.getName(), 3001L, PANEL, Lists.newArrayList(
                attachment("invoice_1688", "发票1688.pdf", "pdf"), attachment("b1", "合同.docx", "docx")));
        // Besides the header fields, entryentity maps each invoice entry field to an invoice key,
        // for example invoicecode to invoiceCode. updateAttachRelation and attachpanelkey set the
        // attachment relation options for the panel.
        String config = "{\"bill_no\":\"billno\",\"bill_id\":\"id\",\"entity_id\":\"" + type.getName() + "\",\"org_id\":\"org\","
                + "\"bill_user\":\"applier\",\"bill_imageno\":\"imageno\",\"print\":\"er_publicreimbursebill_print\",\"invoiceentry\":\"invoiceentry\","
                + "\"entryentity\":[{\"entrykey\":\"invoicecode\",\"invoicekey\":\"invoiceCode\"},{\"entrykey\":\"invoiceno\",\"invoicekey\":\"invoiceNo\"},"
                + "{\"entrykey\":\"totalamount\",\"invoicekey\":\"totalAmount\"}],\"updateAttachRelation\":\"1\",\"attachpanelkey\":\"" + PANEL + "\"}";
        // 单张单据在事务结束时保存，多张在事务开始时保存
        operate(action(new SaveInvoiceAction(), type, config), single);
        // These two bills take the multi-bill path described above.
        operate(action(new SaveInvoiceAction(), type, config), invoiceBill(type, entryType, 3002L, "DG-002"), invoiceBill(type, entryType, 3003L, "DG-003"));
        for (String id : new String[]{"3001", "3002", "3003"}) {
            // Relations are stored per bill id, so each bill is read back by its id.
            Map<String, Object> relation = FpzsService.getRelation(id);
            Map<String, Object> cover = (Map<String, Object>) relation.get("coverData");
            System.out.printf("单据%s %s：invoiceData=%s attachData=%s 封面=%s%n", id, relation.get("billNo"), relation.get("invoiceData"),
                    relation.get("attachData"), cover == null ? null : cover.get("coveNo"));
        }

        // 错误：批量中单据的保存被拒，错误写入操作结果，单据从结果中剔除
        SaveInvoiceAction refused = action(new SaveInvoiceAction(), type, config);
        // A refused save in a batch does not throw. Its error goes into the action's operation
        // result and the bill leaves the returned array.
        refused.getOption().setVariableValue("billId", "");
        DynamicObject[] left = operate(refused, invoiceBill(type, entryType, 3004L, "DG-004"), invoiceBill(type, entryType, 3005L, "DG-005"));
        System.out.println("错误：" + refused.getOperationResult().getAllErrorInfo() + "，结果中剩余单据数=" + left.length);
    }

    private static DynamicObject invoiceBill(DynamicObjectType type, DynamicObjectType entryType, long id, String billNo) {
        DynamicObject bill = expenseBill(type, id, billNo);
        // The config's org_id points to the org field, so the company reference is copied into it.
        bill.set("org", bill.get("company"));
        // Each bill gets one invoice entry of 113.00 with id id×10 and an eight-digit zero-padded
        // invoice number; for example, 3001 gives 00003001.
        bill.getDynamicObjectCollection("invoiceentry").add(row(entryType, id * 10, "invoicecode", "044031900111",
                "invoiceno", String.format("%08d", id), "totalamount", new BigDecimal("113.00")));
        return bill;
    }

    /** 4. 删除影像 */
    private static void deleteImage(DynamicObject[] bills) {
        System.out.println("== 4. 删除影像 ==");
        // The bill type comes from the first bill, so the array must be non-empty and all its
        // bills must be of that type.
        BillEntityType type = (BillEntityType) bills[0].getDynamicObjectType();
        // 配置附件面板时只删除面板中的附件
        operate(action(new DeleteImageAction(), type, "{\"attachment_flag\":\"" + PANEL + "\"}"), bills[0]);
        Map<String, Object> image = YXZSService.getImage(bills[0].getPkValue().toString());
        System.out.printf("只删附件后 %s 影像=%s 附件=%s%n", bills[0].getString("billno"), image.get("billImageNo"), image.get("attachList"));
        // An empty config deletes the whole image of every bill given, after which getImage
        // returns null for each of them.
        operate(action(new DeleteImageAction(), type, "{}"), bills);
        for (DynamicObject bill : bills) {
            System.out.printf("删除后 %s 影像服务保存的影像=%s%n", bill.getString("billno"), YXZSService.getImage(bill.getPkValue().toString()));
        }

        // 错误：单据id为空，删除被拒
        DeleteImageAction refused = action(new DeleteImageAction(), type, "{}");
        // With an empty billId the delete throws KDBizException instead of dropping the bill, and
        // the image stays in the service.
        refused.getOption().setVariableValue("billId", "");
        try {
            operate(refused, bills[0]);
        } catch (KDBizException e) {
            System.out.println("错误：" + e.getMessage());
        }
    }

    /** 5. 删除发票附件页面 */
    private static void deleteAttachmentsPage() {
        System.out.println("== 5. 删除发票附件页面 ==");
        // The parameter passes the callback name and the panel key through to the opened page.
        String parameter = "{\"callback\":\"refreshAttachment\",\"attachpanelkey\":\"" + PANEL + "\"}";
        FormView view = new FormView("er_publicreimbursebill", 3001L);
        // On a desktop FormView this opens rim_fpzs_attach_delete as a modal, taking the bill id
        // from the view.
        new DelAtttInvoiceOperate().invoke(view, parameter);
        FormShowParameter shown = view.getShownForm();
        System.out.printf("打开页面 %s，方式 %s，参数 %s%n", shown.getFormId(), shown.getOpenStyle().getShowType(), shown.getCustomParams());
        try {
            // A MobileFormView is refused with a KDBizException and no page is shown.
            new DelAtttInvoiceOperate().invoke(new MobileFormView("er_publicreimbursebill", 3001L), parameter);
        } catch (KDBizException e) {
            System.out.println("移动端：" + e.getMessage());
        }
    }

    /**
     * The operation metadata carries only a localized name, and the config string becomes the biz
     * rule parameter. Returning the same generic T lets callers keep the concrete action type and
     * adjust its options before operate.
     */
    public static <T extends AbstractOpBizRuleAction> T action(T action, BillEntityType type, String config) {
        Map<String, Object> operateMeta = Maps.newHashMap();
        operateMeta.put("name", Collections.singletonMap("zh_CN", "保存"));
        action.initialize(type, operateMeta);
        action.getBizRule().setParameter(config);
        return action;
    }

    /** 按平台的顺序调用操作事件，事务失败时回滚 */
    public static DynamicObject[] operate(AbstractOpBizRuleAction action, DynamicObject... bills) {
        // Exceptions from this step or from beforeExecuteOperationTransaction propagate without
        // rollback, because only the transaction steps are inside the try.
        action.onPreparePropertys(new PreparePropertysEventArgs());
        action.beforeExecuteOperationTransaction(new BeforeOperationArgs("save", bills));
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs("save", bills);
        try {
            action.beginOperationTransaction(begin);
            // The end and after steps take begin.getDataEntities(), so a bill dropped during begin
            // never reaches them.
            action.endOperationTransaction(new EndOperationTransactionArgs("save", begin.getDataEntities()));
        } catch (RuntimeException e) {
            // Rollback receives the original bills, including any that were dropped, and the
            // exception is then rethrown to the caller.
            action.rollbackOperation(new RollbackOperationArgs("save", bills));
            throw e;
        }
        AfterOperationArgs after = new AfterOperationArgs("save", begin.getDataEntities());
        action.afterExecuteOperationTransaction(after);
        // The result can be shorter than the input when the action drops refused bills.
        return after.getDataEntities();
    }

    /**
     * Looks up the image number recorded for a bill type and id, and returns null when the helper
     * finds nothing.
     */
    public static String imageInfo(String billType, Object billId) {
        ImageInfo query = new ImageInfo();
        query.setBilltype(billType);
        query.setBillId(billId.toString());
        ImageInfo info = ImageServiceHelper.getImageInfoInside(query);
        return info == null ? null : info.getImageNo();
    }

    /**
     * An id of 0 leaves the id unset, which marks a new row. Values are name/value pairs, so each
     * name must be a String, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    public static DynamicObject row(DynamicObjectType type, long id, Object... values) {
        DynamicObject row = new DynamicObject(type);
        if (id != 0L) {
            row.set("id", id);
        }
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }
}
