/*
 * Checks that DelAtttInvoiceOperate opens the attachment-delete page as a modal on a desktop view,
 * passing the caller's parameters. It also checks that a mobile view is refused without showing
 * anything.
 */
package kd.bos.ext.imc.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;

class DelAtttInvoiceOperateTest {
    /**
     * The parameter sets entityId to an entity other than the view's and adds an unknown key.
     */
    private static final String PARAMETER = "{\"entityId\":\"er_other\",\"callback\":\"refresh\",\"attachpanelkey\":\"panel\",\"ignored\":\"1\"}";

    @Test
    void opensTheDeletePageAsModal() {
        FormView view = new FormView("er_bill", 3001L);
        assertTrue(new DelAtttInvoiceOperate().invoke(view, PARAMETER).isSuccess());

        FormShowParameter shown = view.getShownForm();
        assertEquals("rim_fpzs_attach_delete", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        Map<String, Object> params = shown.getCustomParams();
        // billId comes from the view's primary key, not from the parameter.
        assertEquals(3001L, params.get("billId"));
        assertEquals("er_other", params.get("entityId"));
        assertEquals("refresh", params.get("callback"));
        assertEquals("panel", params.get("attachpanelkey"));
        assertEquals(Boolean.TRUE, params.get("queryDb"));
        // There are exactly five custom params: billId, entityId, callback, attachpanelkey and
        // queryDb. The ignored key is not passed on.
        assertEquals(5, params.size());
    }

    @Test
    void mobileViewIsRefused() {
        MobileFormView view = new MobileFormView("er_bill", 3001L);
        KDBizException e = assertThrows(KDBizException.class, () -> new DelAtttInvoiceOperate().invoke(view, PARAMETER));
        assertEquals("移动端无法操作附件", e.getMessage());
        assertNull(view.getShownForm());
    }
}
