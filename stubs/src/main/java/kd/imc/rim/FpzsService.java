/* Stand-in for the invoice cloud (发票云) service, not the product's code. */
package kd.imc.rim;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 发票助手服务：按单据 id 保存单据与发票、附件、封面的关系，并可查询。
 */
public class FpzsService {
    private static final Map<String, Map<String, Object>> RELATIONS = new ConcurrentHashMap<>();

    public static Map<String, Object> save(Map<String, Object> param) {
        if (StringUtils.isBlank(param.get("billId"))) {
            return answer("1001", "单据id为空");
        }
        RELATIONS.put(param.get("billId").toString(), new HashMap<>(param));
        return answer("0000", "保存成功");
    }

    public static Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        Map<String, Object> relation = RELATIONS.getOrDefault(String.valueOf(param.get("billId")), Collections.emptyMap());
        Map<String, Object> data = new HashMap<>();
        data.put("invoiceData", relation.getOrDefault("invoiceData", Collections.emptyList()));
        data.put("attachment", relation.getOrDefault("attachData", Collections.emptyList()));
        Map<String, Object> result = answer("0000", "查询成功");
        result.put("data", data);
        return result;
    }

    /** 单据保存的关系（invoiceData、attachData、coverData 等），没有时为 null */
    public static Map<String, Object> getRelation(String billId) {
        return RELATIONS.get(billId);
    }

    private static Map<String, Object> answer(String errcode, String description) {
        Map<String, Object> result = new HashMap<>();
        result.put("errcode", errcode);
        result.put("description", description);
        return result;
    }
}
