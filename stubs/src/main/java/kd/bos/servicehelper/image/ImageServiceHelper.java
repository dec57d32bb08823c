/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.servicehelper.image;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.image.pojo.ImageInfo;

/**
 * 影像编号：每个单据类型 + 单据 id 保留最新的一个，编号唯一。
 */
public class ImageServiceHelper {
    private static final Map<String, ImageInfo> IMAGES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /** 为单据新建影像编号，取代它原有的 */
    public static String createImageInfo(ImageInfo imageInfo) {
        imageInfo.setImageNo(String.format("IMG%08d", SEQUENCE.incrementAndGet()));
        IMAGES.put(key(imageInfo), imageInfo);
        return imageInfo.getImageNo();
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
