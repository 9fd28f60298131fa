// Stand-in for the platform class kd.bos.orm.query.QCP: comparison operators of QFilter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
}
