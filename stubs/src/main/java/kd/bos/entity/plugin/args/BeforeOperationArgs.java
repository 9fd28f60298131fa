// Stand-in for the platform class kd.bos.entity.plugin.args.BeforeOperationArgs.
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
