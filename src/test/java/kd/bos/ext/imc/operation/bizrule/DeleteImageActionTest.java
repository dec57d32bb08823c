/*
 * Checks DeleteImageAction through ImcPluginExample.operate. Each image is first saved directly
 * into YXZSService and then deleted by the action for its bill. With no config the whole image
 * goes; with attachment_flag only that panel's files go; with an empty bill id the action throws
 * and the image is kept.
 */
package kd.bos.ext.imc.operation.bizrule;

import static kd.bos.ext.imc.example.ImcPluginExample.action;
import static kd.bos.ext.imc.example.ImcPluginExample.attachment;
import static kd.bos.ext.imc.example.ImcPluginExample.operate;
import static kd.bos.ext.imc.example.ImcPluginExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imc.bds.YXZSService;

class DeleteImageActionTest {
    private static final BillEntityType TYPE = new BillEntityType("er", "er_deletetestbill", "billno");

    @Test
    void deletesTheImageOfEachBill() {
        DynamicObject first = image(9001L);
        DynamicObject second = image(9002L);
        operate(action(new DeleteImageAction(), TYPE, "{}"), first, second);
        assertNull(YXZSService.getImage("9001"));
        assertNull(YXZSService.getImage("9002"));
        // 规则参数为空时同样删除
        operate(action(new DeleteImageAction(), TYPE, ""), image(9005L));
        assertNull(YXZSService.getImage("9005"));
    }

    @Test
    void attachmentFlagDeletesOnlyThePanelFiles() {
        DynamicObject bill = image(9003L);
        // The panel holds p1, whose relative URL /attachment/p1 matches the first stored file
        // path.
        AttachmentServiceHelper.upload(TYPE.getName(), "9003", "panel", Lists.newArrayList(attachment("p1", "a", "pdf")));
        operate(action(new DeleteImageAction(), TYPE, "{\"attachment_flag\":\"panel\"}"), bill);

        List<Map<String, Object>> left = (List<Map<String, Object>>) YXZSService.getImage("9003").get("attachList");
        assertEquals(1, left.size());
        // Only the file that is not in the panel remains.
        assertEquals("/attachment/kept", left.get(0).get("filePath"));
    }

    @Test
    void refusedDeleteThrows() {
        DeleteImageAction action = action(new DeleteImageAction(), TYPE, "{}");
        action.getOption().setVariableValue("billId", "");
        KDBizException e = assertThrows(KDBizException.class, () -> operate(action, image(9004L)));
        assertEquals("执行失败，原因：删除影像失败，单据id为空，请联系管理员", e.getMessage());
        // The refused delete leaves the image in place.
        assertNotNull(YXZSService.getImage("9004"));
    }

    /**
     * Saves an image with the two files /attachment/p1 and /attachment/kept under the bill id, and
     * returns a bill row with that id.
     */
    private static DynamicObject image(long id) {
        Map<String, Object> param = Maps.newHashMap();
        param.put("billId", id);
        param.put("billImageNo", "IMG" + id);
        param.put("attachList", Lists.newArrayList(filePath("/attachment/p1"), filePath("/attachment/kept")));
        YXZSService.saveImage(param);
        return row(TYPE, id, "billno", "FY-" + id);
    }

    private static Map<String, Object> filePath(String path) {
        Map<String, Object> file = attachment("f", "f", "pdf");
        file.put("filePath", path);
        return file;
    }
}
