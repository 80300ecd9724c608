// Stand-in for the host's class com.st.microxplorer.mcu.RefParameter: a parameter definition.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

public class RefParameter {

    public static class ParamValue {

        private final String value;
        private final String comment;
        private final String errorCondition;

        ParamValue(String value, String comment, String errorCondition) {
            this.value = value;
            this.comment = comment;
            this.errorCondition = errorCondition;
        }

        public String getValue() {
            return value;
        }

        public String getComment() {
            return comment;
        }

        /** "PARAM=VALUE" clauses joined by "|", or null: the value is an error while one holds. */
        public String getErrorCondition() {
            return errorCondition;
        }
    }

    private final String name;
    private final String comment;
    private final String type;
    private final String tabName;
    private final String defaultValue;
    boolean readOnly;
    boolean noCheck;
    double min;
    double max;
    final List<ParamValue> possibleValues = new ArrayList<>();

    RefParameter(String name, String comment, String type, String tabName, String defaultValue) {
        this.name = name;
        this.comment = comment;
        this.type = type;
        this.tabName = tabName;
        this.defaultValue = defaultValue;
    }

    /** Adds a value with its comment and error condition; returns this parameter. */
    RefParameter value(String value, String comment, String errorCondition) {
        possibleValues.add(new ParamValue(value, comment, errorCondition));
        return this;
    }

    public List<ParamValue> getPossibleValues() {
        return possibleValues;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getComment() {
        return comment;
    }

    public String getTabName() {
        return tabName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean getNoCheckOpt() {
        return noCheck;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public String getMinString() {
        return String.valueOf((long) min);
    }

    public String getMaxString() {
        return String.valueOf((long) max);
    }

    public List<String> getCommentValues() {
        List<String> comments = new ArrayList<>();
        for (ParamValue paramValue : possibleValues) {
            comments.add(paramValue.getComment());
        }
        return comments;
    }

    /** The comment of a value, or the value itself when it has none (integers, text). */
    String commentOf(String value) {
        for (ParamValue paramValue : possibleValues) {
            if (paramValue.getValue().equals(value)) {
                return paramValue.getComment();
            }
        }
        return value;
    }

    /** Decimal or 0x hexadecimal text as a number, or null when it is neither. */
    static Long parse(String text) {
        try {
            return text.startsWith("0x") || text.startsWith("0X") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
