// Stand-in for the platform class kd.bos.form.field.DateEdit.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.entity.Tips;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date date) {
        record("minDate " + date);
    }

    public void setMaxDate(Date date) {
        record("maxDate " + date);
    }

    public void addTips(Tips tips) {
        record("tips " + tips.getContent());
    }
}
