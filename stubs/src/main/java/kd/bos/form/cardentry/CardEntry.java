// Stand-in for the platform class kd.bos.form.cardentry.CardEntry: an entry shown as cards.
package kd.bos.form.cardentry;

import java.util.Arrays;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void setChildVisible(Boolean visible, int row, String... keys) {
        record("row " + row + " visible " + visible + " " + Arrays.toString(keys));
    }

    public void setMustInput(String field, boolean mustInput) {
        record(field + " mustInput " + mustInput);
    }
}
