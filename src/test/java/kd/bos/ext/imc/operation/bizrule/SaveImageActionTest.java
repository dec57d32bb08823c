/*
 * Checks SaveImageAction across several cases: image numbers and covers for saved and new bills,
 * and the mapping of attachment entries, tab rows and invoice count into the image. It also checks
 * that refused bills are dropped and that rollback removes only new image numbers. A static block
 * saves expense type 701 once, so bill_type resolves to FY01 in every test.
 */
package kd.bos.ext.imc.operation.bizrule;

import static kd.bos.ext.imc.example.ImcPluginExample.action;
import static kd.bos.ext.imc.example.ImcPluginExample.attachment;
import static kd.bos.ext.imc.example.ImcPluginExample.imageInfo;
import static kd.bos.ext.imc.example.ImcPluginExample.operate;
import static kd.bos.ext.imc.example.ImcPluginExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.YXZSService;

class SaveImageActionTest {
    private static final DynamicObjectType ATTACH = new DynamicObjectType("attachentry", "uid", "atype", "asubtype", "paper");
    private static final DynamicObjectType FILES = new DynamicObjectType("filesentry", "fname", "fpath");
    private static final DynamicObjectType INVOICES = new DynamicObjectType("invoicelist", "invoiceno");
    /**
     * The bill type carries three entry collections and a project reference field that the tests
     * leave empty.
     */
    private static final BillEntityType TYPE = new BillEntityType("er", "er_imagetestbill", "billno", "applier", "company", "imageno", "project", ATTACH, FILES, INVOICES);
    /**
     * The %s slot is filled with nothing or with extra members, and those must begin with a comma
     * to keep the JSON valid.
     */
    private static final String CONFIG = "{\"bill_type\":\"701\",\"bill_no\":\"billno\",\"bill_id\":\"id\",\"bill_user\":\"applier\","
            + "\"bill_company\":\"company\",\"bill_image_no\":\"imageno\",\"attach_panel_key\":\"panel\",\"print\":\"tpl\"%s}";

    static {
        BusinessDataServiceHelper.save(row(new DynamicObjectType("rim_expense_type", "number"), 701L, "number", "FY01"));
    }

    @Test
    void savesImageNumberCoverAndPanelFiles() {
        DynamicObject saved = bill(7001L);
        // Id 0 leaves the bill new, and the action gives it a primary key, which is checked below.
        DynamicObject created = bill(0L);
        AttachmentServiceHelper.upload(TYPE.getName(), 7001L, "panel", Lists.newArrayList(attachment("u1", "a.pdf", "pdf")));
        DynamicObject[] result = operate(action(new SaveImageAction(), TYPE, String.format(CONFIG, "")), saved, created);

        assertEquals(2, result.length);
        assertNotEquals(0L, created.getPkValue());
        for (DynamicObject bill : result) {
            Map<String, Object> image = YXZSService.getImage(bill.getPkValue().toString());
            // The number written to the bill must equal both the number ImageServiceHelper
            // recorded and the one the image service holds.
            assertEquals(imageInfo(TYPE.getName(), bill.getPkValue()), bill.getString("imageno"));
            assertEquals(bill.getString("imageno"), image.get("billImageNo"));
            assertEquals("FY01", image.get("billType"));
            // billUser is the applier's id, 501.
            assertEquals(501L, image.get("billUser"));
            assertEquals("pdf", image.get("coverType"));
            // The cover decodes to bytes starting with %PDF, which matches coverType pdf.
            assertTrue(new String(Base64.getDecoder().decode((String) image.get("coverBase64"))).startsWith("%PDF"));
        }
        List<Map<String, Object>> files = attachList(saved);
        assertEquals("/attachment/u1", files.get(0).get("filePath"));
        // The new bill had no uploaded attachments, so its list is empty.
        assertEquals(0, attachList(created).size());
    }

    @Test
    void mapsAttachmentEntriesTabRowsAndInvoiceCount() {
        DynamicObject bill = bill(7002L);
        // This entry's uid u2 matches the panel upload, so its type, subtype and paper flag are
        // carried onto that file.
        bill.getDynamicObjectCollection("attachentry").add(row(ATTACH, 1L, "uid", "u2", "atype", "发票", "asubtype", "增值税", "paper", "P"));
        OrmLocaleValue name = new OrmLocaleValue();
        name.put("zh_CN", "合同.pdf");
        bill.getDynamicObjectCollection("filesentry").add(row(FILES, 2L, "fname", name, "fpath", "/tab/c.pdf"));
        bill.getDynamicObjectCollection("invoicelist").add(row(INVOICES, 3L));
        bill.getDynamicObjectCollection("invoicelist").add(row(INVOICES, 4L));
        AttachmentServiceHelper.upload(TYPE.getName(), 7002L, "panel", Lists.newArrayList(attachment("u2", "b.pdf", "pdf")));
        // attach_is_paper_rel maps P to paper, so eleImage comes out 0. attach_panel_tab_key lists
        // tab paths separated by |, and each path names a collection or reference plus the fields
        // for fileName and filePath.
        operate(action(new SaveImageAction(), TYPE, String.format(CONFIG, ",\"attach_panel_entry_key\":\"attachentry\",\"attach_uid_key\":\"uid\","
                + "\"attach_type_key\":\"atype\",\"attach_sub_type_key\":\"asubtype\",\"attach_is_paper_key\":\"paper\",\"attach_is_paper_rel\":\"P=纸质;E=电子\","
                + "\"attach_panel_tab_key\":\"filesentry[]:fileName=fname,filePath=fpath|project.filesentry[]:fileName=fname|project:fileName=fname\",\"invoice_panel_key\":\"invoicelist\"")), bill);

        List<Map<String, Object>> files = attachList(bill);
        assertEquals("发票", files.get(0).get("attchType"));
        assertEquals("增值税", files.get(0).get("attchSubType"));
        assertEquals("0", files.get(0).get("eleImage"));
        assertEquals("合同.pdf", files.get(1).get("fileName"));
        assertEquals("/tab/c.pdf", files.get(1).get("filePath"));
        // 经过空的引用字段的页签配置不取附件
        assertEquals(2, files.size());
        // invoiceSize counts the two invoicelist rows.
        assertEquals(2, YXZSService.getImage("7002").get("invoiceSize"));
    }

    @Test
    void refusedBillIsDroppedFromTheResult() {
        SaveImageAction action = action(new SaveImageAction(), TYPE, String.format(CONFIG, ""));
        action.getOption().setVariableValue("billId", "");
        // The refused bill is dropped from the result and nothing is saved for it.
        assertEquals(0, operate(action, bill(7003L)).length);
        assertNull(YXZSService.getImage("7003"));
    }

    @Test
    void rollbackDeletesOnlyNewImageNumbers() {
        DynamicObject old = bill(7004L);
        // The first operate gives bill 7004 an image number before the rollback case starts.
        operate(action(new SaveImageAction(), TYPE, String.format(CONFIG, "")), old);
        SaveImageAction action = action(new SaveImageAction(), TYPE, String.format(CONFIG, ""));
        DynamicObject[] bills = {old, bill(7005L)};
        // Only the before step runs, and it assigns a number to 7005.
        action.beforeExecuteOperationTransaction(new BeforeOperationArgs("save", bills));
        assertNotNull(imageInfo(TYPE.getName(), 7005L));
        // Rollback deletes the number that this action's before step created for 7005 and keeps
        // the earlier number of 7004.
        action.rollbackOperation(new RollbackOperationArgs("save", bills));

        assertNull(imageInfo(TYPE.getName(), 7005L));
        assertEquals(old.getString("imageno"), imageInfo(TYPE.getName(), 7004L));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> attachList(DynamicObject bill) {
        return (List<Map<String, Object>>) YXZSService.getImage(bill.getPkValue().toString()).get("attachList");
    }

    private static DynamicObject bill(long id) {
        // The applier is user 501 and the company is the plain id 100L.
        return row(TYPE, id, "billno", "FY-" + id, "applier", row(new DynamicObjectType("bos_user"), 501L), "company", 100L);
    }
}
