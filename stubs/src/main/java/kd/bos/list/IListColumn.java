// Stand-in for the platform interface kd.bos.list.IListColumn.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);
}
