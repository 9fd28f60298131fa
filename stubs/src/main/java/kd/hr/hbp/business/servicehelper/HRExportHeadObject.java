// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRExportHeadObject: one column of
// an exported sheet, the row map key and its caption.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private final String key;
    private final String caption;

    public HRExportHeadObject(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }
}
