/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * 分录行集合。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
