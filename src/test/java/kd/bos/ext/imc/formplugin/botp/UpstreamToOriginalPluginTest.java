/*
 * Drives UpstreamToOriginalPlugin through ImcPluginExample.convert against organizations and tax
 * class codes that are seeded once before all tests. Small helpers build bills and items with
 * BigDecimal values. Checks read fields back as strings, so both the value and the scale must
 * match. The tests cover both tax modes, each failure message, derived quantities and discount
 * rows, and a bill that already has every rate.
 */
package kd.bos.ext.imc.formplugin.botp;

import static kd.bos.ext.imc.example.ImcPluginExample.convert;
import static kd.bos.ext.imc.example.ImcPluginExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UpstreamToOriginalPluginTest {
    private static final DynamicObjectType ITEM = new DynamicObjectType("sim_original_bill_item", "rowtype", "goodscode", "taxrate");
    private static final DynamicObjectType BILL = new DynamicObjectType("sim_original_bill", "billno", "orgid", "hsbz", ITEM);
    private static final DynamicObjectType ORG = new DynamicObjectType("bdm_org", "epinfo");
    private static DynamicObject org;

    @BeforeAll
    static void data() {
        // Org 601 has an enterprise. Org 603 is saved without one so that it reaches the
        // enterprise-name failure, and id 9999 is never saved so that it reaches the not-imported
        // failure.
        org = row(ORG, 601L, "epinfo", row(new DynamicObjectType("bdm_enterprise"), 602L));
        DynamicObjectType taxClass = new DynamicObjectType("er_taxclasscode", "mergecode", "taxrate", "sumitem", "enable");
        // TOFF has enable 0, so it never matches. T13 with rate 13 ends as 0.13.
        BusinessDataServiceHelper.save(org, row(ORG, 603L),
                row(taxClass, 611L, "mergecode", "T13", "taxrate", new BigDecimal("13"), "sumitem", "0", "enable", "1"),
                row(taxClass, 612L, "mergecode", "T06", "taxrate", new BigDecimal("0.06"), "sumitem", "0", "enable", "1"),
                row(taxClass, 613L, "mergecode", "TOFF", "taxrate", new BigDecimal("0.09"), "sumitem", "0", "enable", "0"));
    }

    @Test
    void pushFillsRatesAndRecomputesBothKindsOfBill() {
        DynamicObject bhs = bill("0", org, item("T13", "unitprice", "100", "num", "3"), item("T06", "amount", "500", "num", "4"));
        // The tax-included bill names its organization by id 601L instead of by row, and both
        // forms resolve.
        DynamicObject hs = bill("1", 601L, item("T13", "taxunitprice", "11.3", "num", "10"), item("T06", "taxamount", "212", "taxunitprice", "106"));
        convert(bhs, hs);

        // The tax unit price 113.00000000 keeps eight decimals, while money fields such as 300.00
        // and 39.00 keep two.
        assertItem(bhs, 0, "0.13", "100", "113.00000000", "3", "300.00", "39.00", "339.00");
        assertItem(bhs, 1, "0.06", "125", "132.50000000", "4", "500.00", "30.00", "530.00");
        assertItem(hs, 0, "0.13", "10.00000000", "11.3", "10", "100.00", "13.00", "113.00");
        // The quantity is 212÷106 = 2, with an amount of 200.00 and a tax of 12.00.
        assertItem(hs, 1, "0.06", "100.00000000", "106", "2", "200.00", "12.00", "212.00");
        assertTotals(bhs, "800.00", "69.00", "869.00");
        assertTotals(hs, "300.00", "25.00", "325.00");
    }

    @Test
    void badInputEndsInItsMessage() {
        // Passing no bills at all gives the empty-data message.
        assertFails("botp下推的开票申请单数据为空");
        assertFails("没有明细数据", bill("0", org));
        assertFails("下推数据没有组织", bill("0", null, item("T13", "unitprice", "1", "num", "1")));
        assertFails("在发票云没有引入", bill("0", 9999L, item("T13", "unitprice", "1", "num", "1")));
        assertFails("还未完善企业名称", bill("0", 603L, item("T13", "unitprice", "1", "num", "1")));
        assertFails("缺少税收分类编码、税率", bill("0", org, item(null, "unitprice", "1", "num", "1")));
        // 停用的编码不参与匹配
        assertFails("第【1】的税收分类编码【TOFF】未匹配到税率", bill("0", org, item("TOFF", "unitprice", "1", "num", "1")));
        assertFails("不含税单价、不含税金额、数量不能都不传输", bill("0", org, item("T13", "num", "1")));
        assertFails("含税单价、含税金额、数量不能都不传输", bill("1", org, item("T13", "num", "1")));
        // 0.01÷100000000 is 0.0000000001, which is zero at eight decimals, so the zero-price check
        // fails.
        assertFails("第[1]行[计算出的单价或数量为0", bill("0", org, item("T13", "amount", "0.01", "num", "100000000")));
    }

    @Test
    void derivesQuantityOrPriceFromAmountAndSkipsDiscountRows() {
        // A type 1 row is skipped, so the discount row gets no tax.
        DynamicObject discount = item(null, "amount", "-5");
        discount.set("rowtype", "1");
        DynamicObject bhs = bill("0", org, item("T13", "amount", "100", "unitprice", "30"), discount);
        DynamicObject hs = bill("1", org, item("T06", "taxamount", "100", "num", "3"));
        convert(bhs, hs);

        // The quantity is 100÷30 = 3.33333333, with a tax of 13.00 and a tax-included amount of
        // 113.00.
        assertItem(bhs, 0, "0.13", "30", "33.90000000", "3.33333333", "100.00", "13.00", "113.00");
        assertNull(discount.get("tax"));
        // The tax unit price is 100÷3 = 33.33333333 and the unit price is 33.33333333÷1.06 =
        // 31.44654088. The amount is 100÷1.06 = 94.34 and the tax is 5.66.
        assertItem(hs, 0, "0.06", "31.44654088", "33.33333333", "3", "94.34", "5.66", "100.00");
        // The remaining valid amount is filled with the tax-included amount, 100.00.
        assertEquals(new BigDecimal("100.00"), hs.getDynamicObjectCollection("sim_original_bill_item").get(0).get("remainvalidamount"));
    }

    @Test
    void billWithAllRatesIsLeftAsItIs() {
        // The item has a rate but no goods code. Because every rate is already present, the bill
        // is not recomputed and amount stays null.
        DynamicObject given = item(null, "unitprice", "10", "num", "2");
        given.set("taxrate", "0.13");
        convert(bill("0", org, given));
        assertNull(given.get("amount"));
    }

    /**
     * The match is by substring, so a message may carry row numbers or codes around the checked
     * text.
     */
    private static void assertFails(String message, DynamicObject... bills) {
        KDBizException e = assertThrows(KDBizException.class, () -> convert(bills));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    private static void assertItem(DynamicObject bill, int index, String... expected) {
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").get(index);
        // Expected values must be given in this field order.
        String[] fields = {"taxrate", "unitprice", "taxunitprice", "num", "amount", "tax", "taxamount"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(expected[i], item.getString(fields[i]), fields[i]);
        }
    }

    private static void assertTotals(DynamicObject bill, String invoiceAmount, String totalTax, String totalAmount) {
        assertEquals(invoiceAmount, bill.getString("invoiceamount"));
        assertEquals(totalTax, bill.getString("totaltax"));
        assertEquals(totalAmount, bill.getString("totalamount"));
    }

    /**
     * orgId may be a row, an id or null.
     */
    private static DynamicObject bill(String hsbz, Object orgId, DynamicObject... items) {
        DynamicObject bill = row(BILL, 0L, "billno", "KP-T", "orgid", orgId, "hsbz", hsbz);
        for (DynamicObject item : items) {
            bill.getDynamicObjectCollection("sim_original_bill_item").add(item);
        }
        return bill;
    }

    private static DynamicObject item(String goodsCode, String... values) {
        DynamicObject item = row(ITEM, 0L, "rowtype", "2", "goodscode", goodsCode);
        for (int i = 0; i < values.length; i += 2) {
            item.set(values[i], new BigDecimal(values[i + 1]));
        }
        return item;
    }
}
