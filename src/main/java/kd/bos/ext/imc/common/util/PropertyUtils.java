/*
 * Joins the names of an entity's properties from its cached metadata into one comma-separated
 * string, optionally going one level into entry collections.
 */
package kd.bos.ext.imc.common.util;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class PropertyUtils {

    /**
     * 实体的全部字段，逗号分隔；withEntries为true时包含分录字段（分录.字段）
     */
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntries) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> properties = Lists.newArrayList();
        for (DynamicProperty property : type.getProperties()) {
            // A property with an item type is an entry. The entry's own name is never listed, and
            // with withEntries false its fields are dropped as well.
            if (property.getItemType() == null) {
                properties.add(property.getName());
            } else if (withEntries) {
                for (DynamicProperty entryProperty : property.getItemType().getProperties()) {
                    // Example: fields billno and an entry items holding qty give
                    // "billno,items.qty" with entries, or just "billno" without.
                    properties.add(property.getName() + "." + entryProperty.getName());
                }
            }
        }
        return String.join(",", properties);
    }
}
