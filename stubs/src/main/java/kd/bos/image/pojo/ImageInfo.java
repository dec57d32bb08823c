/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.image.pojo;

/**
 * 影像信息：单据类型 + 单据 id 对应一个影像编号。
 */
public class ImageInfo {
    private String billId;
    private String billtype;
    private String billNo;
    private String creator;
    private String orgId;
    private String imageNo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    @Override
    public String toString() {
        return imageNo + "(" + billtype + "/" + billId + ", billNo=" + billNo + ", creator=" + creator + ", orgId=" + orgId + ")";
    }
}
