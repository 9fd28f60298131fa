// Stand-in for the platform interface kd.bos.form.IClientViewProxy.
package kd.bos.form;

public interface IClientViewProxy {
    void setEntryProperty(String key, String property, Object value);
}
