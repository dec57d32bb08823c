/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.servicehelper.image;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.image.pojo.ImageInfo;

/**
 * 影像编号：每个单据类型 + 单据 id 一个，编号唯一。
 */
public class ImageServiceHelper {
    private static final Map<String, ImageInfo> IMAGES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /** 返回单据的影像编号，没有时新建 */
    public static String createImageInfo(ImageInfo imageInfo) {
        return IMAGES.computeIfAbsent(key(imageInfo), k -> {
            imageInfo.setImageNo(String.format("IMG%08d", SEQUENCE.incrementAndGet()));
            return imageInfo;
        }).getImageNo();
    }

    public static ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        return IMAGES.get(key(imageInfo));
    }

    public static void deleteImage(String imageNo, String userName, String reason) {
        IMAGES.values().removeIf(info -> info.getImageNo().equals(imageNo));
    }

    private static String key(ImageInfo imageInfo) {
        return imageInfo.getBilltype() + "|" + imageInfo.getBillId();
    }
}
