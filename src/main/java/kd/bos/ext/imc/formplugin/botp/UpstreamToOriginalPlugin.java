/*
 * Runs after a conversion that builds invoice application bills ("sim_original_bill") from
 * upstream data, and fills in the tax data those bills lack. afterConvert first checks that every
 * target bill has detail rows. It then groups the bills by org id and hands each group to
 * originalBillBotpConvertBatch, which checks the org and loads the tax classification codes for
 * the whole group in one query. handleOriginalItem then assigns missing row tax rates and, only
 * when it assigned one, derives each row's missing price, quantity, amount and tax and rewrites
 * the header totals. Any failed check throws KDBizException, which aborts the conversion.
 */
package kd.bos.ext.imc.formplugin.botp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.imc.common.util.DynamicObjectUtil;
import kd.bos.ext.imc.common.util.MathUtils;
import kd.bos.ext.imc.common.util.PropertyUtils;
import kd.bos.ext.imc.common.util.TaxRateUtil;
import kd.bos.ext.imc.common.util.UnitPriceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 *   描述： 上游单据下推开票申请单的转换插件
 * <p>
 */
public class UpstreamToOriginalPlugin extends AbstractConvertPlugIn {
    /**
     * Shared by the static methods to log serialized bills, batch ids and elapsed times.
     */
    private static final Log LOGGER = LogFactory.getLog( UpstreamToOriginalPlugin.class);

    /**
     * 单据转换后调用一般通过这个方法对目标单据数据进行设置，或删改数据
     * @param e
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        long startTime = System.currentTimeMillis();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 构建成开票申请单数据
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("sim_original_bill");
        if (entities == null || entities.length == 0) {
            // 开票申请单数据为空，不允许下推
            throw new KDBizException(ResManager.loadKDString("botp下推的开票申请单数据为空", "UpstreamToOriginalPlugin_0", "bos-ext-imc", new Object[0]));
        }

        List<DynamicObject> originalBillList = Lists.newArrayListWithCapacity(entities.length);
        // Every bill is checked for detail rows before any bill is modified, so a bill with no
        // rows aborts the conversion without partial edits.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject originalBill = entity.getDataEntity();
            String billNo = originalBill.getString("billno");
            LOGGER.info(String.format("billNo:%s,UpstreamToOriginalBotpConvertJson:%s", billNo, SerializationUtils.toJsonString(originalBill)));
            DynamicObjectCollection originalBillItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            if (CollectionUtils.isEmpty(originalBillItems)) {
                // 单据%s没有明细数据，不能下推开票申请单
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s没有明细数据，不能下推开票申请单", "UpstreamToOriginalPlugin_1", "bos-ext-imc", new Object[0]), billNo));
            }
            originalBillList.add(originalBill);
        }

        // Groups bills by the long that DynamicObjectUtil produces from "orgid"; a group whose key
        // is 0 is rejected in originalBillBotpConvertBatch.
        Map<Long, List<DynamicObject>> orgBills = originalBillList.stream().collect(Collectors.groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("orgid"))));
        // One batch id is shared by every org group of this call so their log lines can be
        // matched. Groups run one after another, so an exception in a later group leaves earlier
        // groups' bills already modified.
        String batchNo = "UpstreamConvert_" + UUID.randomUUID();
        orgBills.forEach((orgId, bills) -> originalBillBotpConvertBatch(orgId, bills, batchNo));

        long endTime = System.currentTimeMillis();
        LOGGER.info("UpstreamToOriginalPlugin处理时间为:%s", endTime - startTime);
    }

    /**
     * Preconditions checked in order: a non-empty list, a non-zero org id, an existing "bdm_org"
     * record, and a non-null "epinfo" on it. Each failure throws before any bill in the group is
     * touched.
     */
    private static void originalBillBotpConvertBatch(long orgId, List<DynamicObject> originalBillList, String batchNo) {
        LOGGER.info(String.format("执行的批次为：%s", batchNo));
        long startTime = System.currentTimeMillis();

        if (CollectionUtils.isEmpty(originalBillList)) {
            throw new KDBizException(ResManager.loadKDString("botp下推参数为空", "UpstreamToOriginalPlugin_2", "bos-ext-imc", new Object[0]));
        }
        if (orgId == 0L) {
            throw new KDBizException(ResManager.loadKDString("下推数据没有组织，请先配置组织", "UpstreamToOriginalPlugin_3", "bos-ext-imc", new Object[0]));
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("下推的组织在发票云没有引入，请先引入", "UpstreamToOriginalPlugin_4", "bos-ext-imc", new Object[0]));
        }
        DynamicObject epInfo = org.getDynamicObject("epinfo");
        if (epInfo == null) {
            throw new KDBizException(ResManager.loadKDString("下推的组织还未完善企业名称、税号等信息，请先到“发票云-基础资料-企业管理”完善资料", "UpstreamToOriginalPlugin_5", "bos-ext-imc", new Object[0]));
        }

        //获取税收分类编码
        Map<String, DynamicObject> taxCodeMap = initTaxCodeMap(originalBillList);

        for (DynamicObject originalBill : originalBillList) {
            handleOriginalItem(taxCodeMap, originalBill);
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("批次：%s, 消耗时间为：%s", batchNo, endTime - startTime));
    }

    /**
     * 开票申请单明细单据处理
     * @param taxCodeMap
     * @param originalBill
     */
    private static void handleOriginalItem(Map<String, DynamicObject> taxCodeMap, DynamicObject originalBill) {
        // Works in two passes. The first assigns missing tax rates. The second runs only if at
        // least one rate was assigned, so a bill whose rows all carry rates keeps its amounts and
        // header unchanged.
        String billNo = originalBill.getString("billno");
        String taxFlag = originalBill.getString("hsbz");
        DynamicObjectCollection itemList = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        // 是否重新计算金额
        boolean recalculateAmount = false;
        // Rows with rowtype "1" (discount rows) and rows that already have a rate skip the lookup;
        // an existing rate is kept whatever the goodscode says.
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject billItem = itemList.get(i);
            String rowType = billItem.getString("rowtype");
            String taxRate = billItem.getString("taxrate");
            String goodsCode = billItem.getString("goodscode");
            // 非折扣行且税率为空时，按税收分类编码匹配税率
            if (!StringUtils.equals(rowType, "1") && StringUtils.isEmpty(taxRate)) {
                // A non-discount row with neither rate nor goodscode cannot be resolved, so the
                // whole conversion stops with the bill number.
                if (StringUtils.isEmpty(goodsCode)) {
                    LOGGER.info("暂时搁置不实现...");
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s，缺少税收分类编码、税率，请补充", "UpstreamToOriginalPlugin_6", "bos-ext-imc", new Object[0]), billNo));
                }
                // The result is null when the code is absent from the prefetched map or its record
                // has no rate; both cases are reported as unmatched below.
                String taxRateStr = getTaxRateByGoodsCode(taxCodeMap, goodsCode);
                if (StringUtils.isEmpty(taxRateStr)) {
                    // The row number is reported 1-based, so the third row appears as 3.
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%1$s，第【%2$s】的税收分类编码【%3$s】未匹配到税率", "UpstreamToOriginalPlugin_7", "bos-ext-imc", new Object[0]), billNo, i+1, goodsCode));
                }
                recalculateAmount = true;
                billItem.set("taxrate", taxRateStr);
            }
        }
        // The second pass covers every row, including rows whose rate came from upstream and
        // discount rows. Rounding applies to all of them, but checkAmountPriceQuantity returns
        // early for discount rows.
        if (recalculateAmount) {
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;
            for (int i=  0; i < itemList.size(); i++) {
                DynamicObject billItem = itemList.get(i);
                setItemAmountInfo(billItem);
                checkAmountPriceQuantity(billItem, i+1, billNo, taxFlag);

                // Sums each row's amount and tax after derivation; null or zero values are skipped
                // so add never receives null.
                if (!MathUtils.isNullOrZero(billItem.getBigDecimal("amount"))) {
                    invoiceAmount = invoiceAmount.add(billItem.getBigDecimal("amount"));
                }
                if (!MathUtils.isNullOrZero(billItem.getBigDecimal("tax"))) {
                    taxAmount = taxAmount.add(billItem.getBigDecimal("tax"));
                }
            }
            // Example: rows with amount 100.00 and tax 13.00, and amount 50.00 and tax 6.50, give
            // invoiceamount and surplusamount 150.00, totaltax and surplustax 19.50, and
            // totalamount and oldtotalamount 169.50.
            originalBill.set("surplusamount", invoiceAmount);
            originalBill.set("surplustax", taxAmount);

            BigDecimal totalAmount = invoiceAmount.add(taxAmount);
            originalBill.set("oldtotalamount", totalAmount);
            originalBill.set("totalamount", totalAmount);
            originalBill.set("invoiceamount", invoiceAmount);
            originalBill.set("totaltax", taxAmount);
        }
    }

    /**
     * 检查金额字段
     * @param detail
     * @param index
     */
    private static void  checkAmountPriceQuantity(DynamicObject detail, int index, String billNo, String taxFlag) {
        // Discount rows return before any derivation, so their remainvalid fields are not set
        // here.
        final String rowType = detail.getString("rowtype");
        if (StringUtils.equals(rowType, "1")) {
            // 折扣行跳过校验
            return;
        }

        // Only an hsbz value of exactly "0" selects the tax-exclusive path; any other value,
        // including null or empty, takes the tax-inclusive path.
        if (StringUtils.equals(taxFlag, "0")) {
            setAmountPriceQuantityBHS(detail, index, billNo);
        }else {
            setAmountPriceQuantityHS(detail, index, billNo);
        }
    }

    /**
     * Tax-exclusive path. Of unitprice, num and amount, at least two must be non-zero, and the
     * third is derived from them. Then tax, taxunitprice, taxamount and the remainvalid fields
     * follow. If two or more of the three are null or zero, the last branch throws.
     */
    private static void setAmountPriceQuantityBHS(DynamicObject detail, int index, String billNo) {
        LOGGER.info(String.format("通过不含税设置对应的信息：%s, 明细为：%s, index为：%s", billNo, SerializationUtils.toJsonString(detail), index));
        BigDecimal unitPrice = detail.getBigDecimal("unitprice");
        BigDecimal num = detail.getBigDecimal("num");
        BigDecimal amount = detail.getBigDecimal("amount");
        if (MathUtils.isNullOrZero(amount) && !MathUtils.isNullOrZero(num) && !MathUtils.isNullOrZero(unitPrice)) {
            // amount = ROUND(num * price,2)
            BigDecimal calAmount = unitPrice.multiply(num).setScale(2, BigDecimal.ROUND_HALF_UP);
            detail.set("amount", calAmount);
        }else if (!MathUtils.isNullOrZero(amount) && !MathUtils.isNullOrZero(num) && !MathUtils.isNullOrZero(unitPrice)) {
            LOGGER.info("金额，数量，单价都传输的情况...");
        }else if (!MathUtils.isNullOrZero(amount) && !MathUtils.isNullOrZero(num) && MathUtils.isNullOrZero(unitPrice)) {
            // price = amount / num
            try {
                BigDecimal price = UnitPriceHelper.calcPriceOrNum(amount, num);
                detail.set("unitprice", price);
            } catch (KDBizException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]", "UpstreamToOriginalPlugin_8", "bos-ext-imc", new Object[0]),
                        billNo, index, e.getMessage()));
            }
        }else if (!MathUtils.isNullOrZero(amount) && MathUtils.isNullOrZero(num) && !MathUtils.isNullOrZero(unitPrice)) {
            // num = amount / price
            try {
                BigDecimal quantity = UnitPriceHelper.calcPriceOrNum(amount, unitPrice);
                detail.set("num", quantity);
            } catch (KDBizException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]", "UpstreamToOriginalPlugin_8", "bos-ext-imc", new Object[0]),
                        billNo, index, e.getMessage()));
            }
        }else {
            LOGGER.info(String.format("单据编号【%s】传输的不含税明细行数据存在问题", SerializationUtils.toJsonString(detail)));
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行，不含税情况下，不含税单价、不含税金额、数量不能都不传输", "UpstreamToOriginalPlugin_9", "bos-ext-imc", new Object[0]), billNo, index));
        }

        // The rate string is non-empty here, since the first pass filled any empty rate on a
        // non-discount row. Amount and tax are re-read from the row, so derived values are used,
        // not the locals captured above.
        BigDecimal taxRate = new BigDecimal(detail.getString("taxrate"));
        BigDecimal taxUnitPrice = detail.getBigDecimal("taxunitprice");
        BigDecimal tax = detail.getBigDecimal("tax");
        if (MathUtils.isNullOrZero(tax)) {
            // tax = amount * taxRate，进行取舍，保留两位小数
            BigDecimal calTax = detail.getBigDecimal("amount").multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
            detail.set("tax", calTax);
        }
        // Recomputed when taxunitprice is missing or equals the unitprice captured before
        // derivation; if unitprice was derived above, that local is null and only the missing
        // check applies.
        if (MathUtils.isNullOrZero(taxUnitPrice) || (unitPrice != null && unitPrice.compareTo(taxUnitPrice) == 0)) {
            // 根据不含税单价计算含税单价
            BigDecimal includingPrice = UnitPriceHelper.getTaxUnitPriceByBHS(taxRate, detail.getBigDecimal("num"), null, detail.getBigDecimal("unitprice"));
            detail.set("taxunitprice", includingPrice);
        }
        BigDecimal taxAmount = detail.getBigDecimal("taxamount");
        // The same rule holds for taxamount against the original amount. Example: amount 100.00
        // plus tax 13.00 gives 113.00.
        if (MathUtils.isNullOrZero(taxAmount) || (amount != null && taxAmount.compareTo(amount) == 0)) {
            BigDecimal includingAmount = detail.getBigDecimal("amount").add(detail.getBigDecimal("tax")).setScale(2, BigDecimal.ROUND_HALF_UP);
            detail.set("taxamount", includingAmount);
        }
        // The remainvalid fields start at the row's full values; remainvalidamount holds the
        // tax-exclusive amount on this path.
        detail.set("remainvalidtax", detail.getBigDecimal("tax"));
        detail.set("remainvalidamount", detail.getBigDecimal("amount"));
        detail.set("remainvalidnum", detail.getBigDecimal("num"));
    }

    /**
     * Tax-inclusive mirror of the exclusive path. Of taxunitprice, num and taxamount, at least two
     * must be non-zero. Then unitprice comes from the helper, amount from unitprice times num, and
     * tax from the difference.
     */
    private static void setAmountPriceQuantityHS(DynamicObject detail, int index, String billNo) {
        LOGGER.info(String.format("通过含税设置对应的信息：%s, 明细为：%s, index为：%s", billNo, SerializationUtils.toJsonString(detail), index));
        BigDecimal taxUnitPrice = detail.getBigDecimal("taxunitprice");
        BigDecimal num = detail.getBigDecimal("num");
        BigDecimal taxAmount = detail.getBigDecimal("taxamount");
        if (MathUtils.isNullOrZero(taxAmount) && !MathUtils.isNullOrZero(num) && !MathUtils.isNullOrZero(taxUnitPrice)) {
            // taxamount = ROUND(num * taxprice,2)
            BigDecimal calAmount = taxUnitPrice.multiply(num).setScale(2, BigDecimal.ROUND_HALF_UP);
            detail.set("taxamount", calAmount);
        }else if (!MathUtils.isNullOrZero(taxAmount) && !MathUtils.isNullOrZero(num) && !MathUtils.isNullOrZero(taxUnitPrice)) {
            LOGGER.info("金额，数量，单价都传输的情况...");
        }else if (!MathUtils.isNullOrZero(taxAmount) && !MathUtils.isNullOrZero(num) && MathUtils.isNullOrZero(taxUnitPrice)) {
            // price = amount / num
            try {
                BigDecimal price = UnitPriceHelper.calcPriceOrNum(taxAmount, num);
                detail.set("taxunitprice", price);
            } catch (KDBizException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]", "UpstreamToOriginalPlugin_8", "bos-ext-imc", new Object[0]),
                        billNo, index, e.getMessage()));
            }
        }else if (!MathUtils.isNullOrZero(taxAmount) && MathUtils.isNullOrZero(num) && !MathUtils.isNullOrZero(taxUnitPrice)) {
            // num = amount / price
            try {
                BigDecimal quantity = UnitPriceHelper.calcPriceOrNum(taxAmount, taxUnitPrice);
                detail.set("num", quantity);
            } catch (KDBizException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]", "UpstreamToOriginalPlugin_8", "bos-ext-imc", new Object[0]),
                        billNo, index, e.getMessage()));
            }
        }else {
            LOGGER.info(String.format("单据编号【%s】传输的明细行数据存在问题", SerializationUtils.toJsonString(detail)));
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行，含税情况下，含税单价、含税金额、数量不能都不传输", "UpstreamToOriginalPlugin_10", "bos-ext-imc", new Object[0]), billNo, index));
        }

        BigDecimal taxRate = new BigDecimal(detail.getString("taxrate"));
        BigDecimal unitPrice = detail.getBigDecimal("unitprice");
        BigDecimal tax = detail.getBigDecimal("tax");
        BigDecimal amount = detail.getBigDecimal("amount");
        // The null-or-zero check short-circuits, so compareTo never runs on a null unitprice; the
        // comparison uses the taxunitprice captured before derivation.
        if (MathUtils.isNullOrZero(unitPrice) || (taxUnitPrice != null && unitPrice.compareTo(taxUnitPrice) == 0)) {
            // 根据含税单价计算不含税单价
            BigDecimal excludingPrice = UnitPriceHelper.getUnitPriceByHS(taxRate, detail.getBigDecimal("num"), null, detail.getBigDecimal("taxunitprice"));
            detail.set("unitprice", excludingPrice);
        }

        if (MathUtils.isNullOrZero(amount) || (taxAmount != null && amount.compareTo(taxAmount) == 0)) {
            // 不含税金额 = ROUND(不含税单价 * 数量,2)
            BigDecimal excludingAmount = detail.getBigDecimal("unitprice").multiply(detail.getBigDecimal("num")).setScale(2, BigDecimal.ROUND_HALF_UP);
            detail.set("amount", excludingAmount);
        }
        if (MathUtils.isNullOrZero(tax)) {
            // 税额 = 含税金额 - 不含税金额
            BigDecimal excludingTax = detail.getBigDecimal("taxamount").subtract(detail.getBigDecimal("amount"));
            detail.set("tax", excludingTax);
        }
        // On this path remainvalidamount holds amount plus tax, the tax-inclusive total.
        detail.set("remainvalidtax", detail.getBigDecimal("tax"));
        detail.set("remainvalidamount", detail.getBigDecimal("amount").add(detail.getBigDecimal("tax")));
        detail.set("remainvalidnum", detail.getBigDecimal("num"));
    }

    /**
     * 处理明细行信息，金额、含税金额、税额、折扣金额都保留两位小数
     * @param billItem
     */
    private static void setItemAmountInfo(DynamicObject billItem) {
        // Runs before derivation, so supplied values are rounded half-up to two places first
        // (12.345 becomes 12.35). Null or zero values are left alone, so derivation still treats
        // them as missing.
        if (!MathUtils.isNullOrZero(billItem.getBigDecimal("amount"))) {
            billItem.set("amount", billItem.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        if (!MathUtils.isNullOrZero(billItem.getBigDecimal("taxamount"))) {
            billItem.set("taxamount", billItem.getBigDecimal("taxamount").setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        if (!MathUtils.isNullOrZero(billItem.getBigDecimal("tax"))) {
            billItem.set("tax", billItem.getBigDecimal("tax").setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        if (!MathUtils.isNullOrZero(billItem.getBigDecimal("discountamount"))) {
            billItem.set("discountamount", billItem.getBigDecimal("discountamount").setScale(2, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * 根据税收分类编码获取开票申请单明细的税率
     * @param taxCodeMap
     * @param goodsCode
     * @return 税率，未匹配到时为null
     */
    private static String getTaxRateByGoodsCode(Map<String, DynamicObject> taxCodeMap, String goodsCode) {
        // Callers treat the null returned here the same as an empty string: the row is unmatched
        // and the conversion stops.
        DynamicObject taxCodeObj = taxCodeMap.get(goodsCode);
        if (taxCodeObj == null) {
            // 未匹配到税率
            return null;
        }
        BigDecimal taxRate = taxCodeObj.getBigDecimal("taxrate");
        if (taxRate == null) {
            // 税率未进行配置，未匹配到
            return null;
        }
        // stripTrailingZeros and toPlainString turn a stored 0.1300 into "0.13" without scientific
        // notation before TaxRateUtil formats it.
        return TaxRateUtil.convertTaxRate(taxRate.stripTrailingZeros().toPlainString());
    }

    /**
     * 批量获取税收分类编码
     * @param bills
     * @return
     */
    private static Map<String, DynamicObject> initTaxCodeMap(List<DynamicObject> bills) {
        // Distinct non-empty goodscodes from every row of every bill go into a set, so each code
        // is queried once. With no codes, the empty map is returned without a query.
        Map<String, DynamicObject> taxCodeMap = new HashMap<>(8);
        Set<String> taxCodeSet = new HashSet<>();
        bills.forEach(bill -> {
            bill.getDynamicObjectCollection("sim_original_bill_item").forEach(itemObj -> {
                String goodsCode = itemObj.getString("goodscode");
                if (StringUtils.isNotEmpty(goodsCode)) {
                    taxCodeSet.add(goodsCode);
                }
            });
        });
        if (taxCodeSet.isEmpty()) {
            return taxCodeMap;
        }
        List<String> codeList = taxCodeSet.stream().collect(Collectors.toList());
        DynamicObject[] dataList = getTaxClassByMergeCode(codeList);
        if (dataList == null || dataList.length == 0) {
            return taxCodeMap;
        }
        for (DynamicObject  codeObj : dataList) {
            // Keyed by mergecode; if several returned records share a mergecode, the last one in
            // the array wins.
            taxCodeMap.put(codeObj.getString("mergecode"), codeObj);
        }
        return taxCodeMap;
    }


    /**
     * Loads all properties of "er_taxclasscode" records whose mergecode is in the list, limited to
     * records with sumitem "0" and enable "1". Codes that fail these filters are absent from the
     * map and count as unmatched.
     */
    public static DynamicObject[] getTaxClassByMergeCode(List<String> mergeCodeList) {
        QFilter taxFilter = new QFilter("sumitem", "=", "0")
                .and("mergecode", "in", mergeCodeList)
                .and("enable", "=", "1");
        return BusinessDataServiceHelper.load("er_taxclasscode", PropertyUtils.getAllPropertiesSplitByComma("er_taxclasscode", false), taxFilter.toArray());
    }
}
