package kd.tdc.cadm.bussiness.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a link that opens a form: base url, the form id, then each parameter as a query
 * parameter, e.g. base?formId=cadm_examinebill&formPkId=12.
 */
public class UrlBuilder {

    private final StringBuilder url;

    public UrlBuilder(String baseUrl, String formId) {
        this.url = new StringBuilder(baseUrl).append("?formId=").append(encode(formId));
    }

    public UrlBuilder setParameter(String name, String value) {
        url.append('&').append(encode(name)).append('=').append(encode(value));
        return this;
    }

    public String builder() {
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
