/*
 * Holds one named predefined ordering as three plain string properties, a name, a display label
 * and an expression, each null until its setter is called.
 */
package org.belleVio.functions;

public class ClsPredefinedOrder {
    private String name;
    private String label;
    private String expression;

    public String getStrExpression() {
        return expression;
    }

    public String getStrLabel() {
        return label;
    }

    public String getStrName() {
        return name;
    }

    public void setStrExpression(String value) {
        expression = value;
    }

    public void setStrLabel(String value) {
        label = value;
    }

    public void setStrName(String value) {
        name = value;
    }
}
