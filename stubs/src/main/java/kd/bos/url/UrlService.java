// Stand-in for the platform class kd.bos.url.UrlService: the site's base address, from the system property domain.contextUrl.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080");
    }
}
