// Stand-in for the platform class kd.hr.hbp.common.util.HRImageUrlUtil: an image path as a full address on the site.
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public class HRImageUrlUtil {

    /** A path already holding a scheme is kept; any other is put under the site's base address. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.contains("://")) {
            return path;
        }
        return UrlService.getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
