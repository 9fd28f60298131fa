// Stand-in for the platform class kd.hr.hbp.common.control.HRFlexPanelAp: builds flex panel descriptions.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp extends FlexPanelAp {

    public static class Builder {
        private final FlexPanelAp ap = new HRFlexPanelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        /**
         * These setters ignore their argument here; the platform builder applies each layout
         * setting.
         */
        public Builder setWrap(boolean wrap) {
            return this;
        }

        public Builder setGrow(int grow) {
            return this;
        }

        public Builder setShrink(int shrink) {
            return this;
        }

        public Builder setWidth(String width) {
            return this;
        }

        public Builder setMarginBottom(String marginBottom) {
            return this;
        }

        public FlexPanelAp build() {
            return ap;
        }
    }
}
