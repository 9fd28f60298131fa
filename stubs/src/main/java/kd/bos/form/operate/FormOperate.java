// Stand-in for the platform class kd.bos.form.operate.FormOperate: an operation a view is running.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final LocaleString operateName;
    private final OperateOption option;
    private final IFormView view;

    public FormOperate(String operateKey, String operateName, OperateOption option, IFormView view) {
        super(operateKey);
        this.operateName = new LocaleString(operateName);
        this.option = option;
        this.view = view;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }
}
