/*
 * Runs SaveInvoiceAction through the example helpers and checks what it stores in FpzsService and
 * writes back onto the bill. Each test fills the CONFIG template, which maps bill fields and entry
 * columns to relation keys, and then passes one or more bills to operate. Relations are read back
 * by bill id as text. A config that takes the id from billno therefore stores its relation under a
 * value such as DG-8006.
 */
package kd.bos.ext.imc.operation.bizrule;

import static kd.bos.ext.imc.example.ImcPluginExample.action;
import static kd.bos.ext.imc.example.ImcPluginExample.attachment;
import static kd.bos.ext.imc.example.ImcPluginExample.imageInfo;
import static kd.bos.ext.imc.example.ImcPluginExample.operate;
import static kd.bos.ext.imc.example.ImcPluginExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imc.rim.FpzsService;

class SaveInvoiceActionTest {
    private static final DynamicObjectType ENTRY = new DynamicObjectType("invoiceentry", "invoiceno");
    /**
     * Bill type of app er, the appId the first test expects; imageno is the field that receives
     * the image number.
     */
    private static final BillEntityType TYPE = new BillEntityType("er", "er_invoicetestbill", "billno", "applier", "org", "imageno", ENTRY);
    /**
     * The %s sits just before the closing brace, so extra keys must begin with a comma, and an
     * empty string gives the base config.
     */
    private static final String CONFIG = "{\"bill_no\":\"billno\",\"bill_id\":\"id\",\"org_id\":\"org\",\"bill_user\":\"applier\",\"bill_imageno\":\"imageno\","
            + "\"print\":\"tpl\",\"invoiceentry\":\"invoiceentry_tag\",\"entryentity\":[{\"entrykey\":\"invoiceno\",\"invoicekey\":\"invoiceNo\"}]%s}";

    @Test
    void savesInvoicesAndCoverOfOneBill() {
        DynamicObject bill = bill(8001L);
        operate(action(new SaveInvoiceAction(), TYPE, String.format(CONFIG, "")), bill);
        String imageNo = bill.getString("imageno");
        // A fresh action with the viewPage variable saves the same bill again; the relation read
        // below must carry that page.
        SaveInvoiceAction again = action(new SaveInvoiceAction(), TYPE, String.format(CONFIG, ""));
        again.getOption().setVariableValue("viewPage", "er_invoiceview");
        operate(again, bill);

        // Keyed by the bill id as text, because bill_id maps to id.
        Map<String, Object> relation = FpzsService.getRelation("8001");
        // FP8001 comes from the entry column invoiceno, renamed invoiceNo by the entryentity
        // mapping; 601L is the id of the org row.
        assertEquals("FP8001", ((List<Map<String, Object>>) relation.get("invoiceData")).get(0).get("invoiceNo"));
        assertEquals(601L, relation.get("orgId"));
        assertEquals("er", relation.get("appId"));
        assertEquals("er_invoiceview", relation.get("viewPage"));
        // 再次保存沿用已有的影像编号
        assertEquals(imageNo, bill.getString("imageno"));
        assertEquals(imageInfo(TYPE.getName(), 8001L), bill.getString("imageno"));
        assertEquals(bill.getString("imageno"), ((Map<String, Object>) relation.get("coverData")).get("coveNo"));
    }

    @Test
    void batchIsSavedBeforeTheTransactionEnds() {
        SaveInvoiceAction action = action(new SaveInvoiceAction(), TYPE, String.format(CONFIG, ""));
        operate(action, bill(8002L), bill(8003L));
        assertNotNull(FpzsService.getRelation("8002"));
        assertNotNull(FpzsService.getRelation("8003"));
    }

    @Test
    void refusedSaveThrowsAndInBatchIsDropped() {
        SaveInvoiceAction single = action(new SaveInvoiceAction(), TYPE, String.format(CONFIG, ""));
        // An empty billId option variable makes the single save throw, and nothing is added to the
        // operation result.
        single.getOption().setVariableValue("billId", "");
        KDBizException e = assertThrows(KDBizException.class, () -> operate(single, bill(8004L)));
        assertTrue(e.getMessage().contains("保存发票关系失败，单据id为空"), e.getMessage());
        assertTrue(single.getOperationResult().getAllErrorInfo().isEmpty());

        // 批量时被拒的单据记入操作结果并剔除，其余照常保存
        SaveInvoiceAction batch = action(new SaveInvoiceAction(), TYPE, String.format(CONFIG, ",\"bill_id\":\"billno\""));
        // The appended bill_id key makes billno the bill id, so blanking billno on 8005 leaves
        // that bill without one while 8006 keeps DG-8006.
        DynamicObject refused = bill(8005L);
        refused.set("billno", "");
        DynamicObject[] left = operate(batch, refused, bill(8006L));
        assertEquals(1, batch.getOperationResult().getAllErrorInfo().size());
        OperateErrorInfo error = batch.getOperationResult().getAllErrorInfo().get(0);
        // The error names the refused bill by its primary key, 8005, not by its empty bill number.
        assertEquals(8005L, error.getPkValue());
        assertTrue(error.getMessage().contains("保存发票关系失败，单据id为空"), error.getMessage());
        assertEquals(8006L, left[0].getPkValue());
        assertEquals(1, left.length);
        assertNotNull(FpzsService.getRelation("DG-8006"));
    }

    @Test
    void onlyPrintZeroMakesNoCoverWhenNothingIsFound() {
        // Bare bill with only id and billno: no applier, org or entry rows.
        DynamicObject bill = row(TYPE, 8007L, "billno", "DG-8007");
        operate(action(new SaveInvoiceAction(), TYPE, String.format(CONFIG, ",\"only_print\":\"0\"")), bill);
        assertNull(imageInfo(TYPE.getName(), 8007L));
        assertNull(FpzsService.getRelation("8007").get("coverData"));
    }

    @Test
    void attachRelationTakesOnlyInvoiceAttachments() {
        DynamicObject bill = bill(8008L);
        // Two stored attachments here and two page uids below; in each pair only one uid starts
        // with invoice_.
        AttachmentServiceHelper.upload(TYPE.getName(), 8008L, "panel", Lists.newArrayList(attachment("invoice_11", "a", "pdf"), attachment("x", "b", "pdf")));
        SaveInvoiceAction action = action(new SaveInvoiceAction(), TYPE, String.format(CONFIG, ",\"updateAttachRelation\":\"1\",\"attachpanelkey\":\"panel\""));
        action.getOption().setVariableValue("attachmentpanel", "{\"AttachmentInfo\":{\"panel\":[{\"uid\":\"invoice_12\"},{\"uid\":\"y\"}]}}");
        operate(action, bill);
        // Page uid 12 comes first, then stored uid 11, each without the invoice_ prefix; x and y
        // are dropped.
        assertEquals("[{\"attachNo\":\"12\"},{\"attachNo\":\"11\"}]", JSON.toJSONString(FpzsService.getRelation("8008").get("attachData")));
    }

    /**
     * bill(8001) gives billno DG-8001, applier 501, org 601 and one entry row with pk 80010 and
     * invoice FP8001.
     */
    private static DynamicObject bill(long id) {
        DynamicObject bill = row(TYPE, id, "billno", "DG-" + id, "applier", row(new DynamicObjectType("bos_user"), 501L),
                "org", row(new DynamicObjectType("bos_org"), 601L));
        bill.getDynamicObjectCollection("invoiceentry").add(row(ENTRY, id * 10, "invoiceno", "FP" + id));
        return bill;
    }
}
