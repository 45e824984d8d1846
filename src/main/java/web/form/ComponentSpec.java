/*
 * Holds the settings of one form input: caption, default value, pattern, length limit, input type
 * and the required, read-only, enabled and visible flags. Setters write each field directly
 * without checks. Getters expose the caption, default value, length limit, input type and three of
 * the flags.
 */
package web.form;

// Attributes of a form component
public class ComponentSpec {
    /**
     * Zero is the starting maxLength; the setter accepts any int, negatives included.
     */
    private int maxLength = 0;
    private boolean required = false;
    private boolean readOnly = false;
    /**
     * enabled is the one flag that starts true; required, readOnly and visible start false.
     */
    private boolean enabled = true;
    private boolean visible = false;
    private String caption = "";
    private String defaultValue = "";
    private String pattern = "";
    private int precision = 0;
    private InputType inputType = InputType.ALPHANUMERIC;

    public enum InputType { ALPHANUMERIC, INTEGER, DECIMAL, BOOLEAN }  
    
    public boolean isVisible() {
        return visible;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isRequired() {
        return required;
    }

    public InputType getInputType() {
        return inputType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getCaption() {
        return caption;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setInputType(InputType inputType) {
        this.inputType = inputType;
    }
 
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
