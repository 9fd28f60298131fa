// Stand-in for the platform class kd.bos.entity.Tips: a hint shown on a field (its type and trigger are not kept: nothing
// shows them).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString content;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
    }

    public void setTriggerType(String triggerType) {
    }
}
