/*
 * Holds one cell's value, its display text and an enabled flag; value and text start as empty
 * strings and enabled as false.
 */
package web.form;

public class CellValue {
    private Object value = "";
    private String text = "";
    private boolean enabled = false;

    public Object getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }
}
