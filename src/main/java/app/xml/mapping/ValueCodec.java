/*
 * Converts between typed values and the text stored in XML entries, and XmlMapSerializer uses it
 * on both the write and read paths. Each format method turns null into the null token, and each
 * parse method turns that token back into null before any parsing, so null round-trips for every
 * type. Strings swap newlines for a separator token. Dates use one fixed UTC pattern, held by a
 * single formatter that the constructor creates.
 */
package app.xml.mapping;

import app.error.AppException;
import app.core.text.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ValueCodec {

    /**
     * Newlines in strings are replaced by this token on format and restored on parse; for example
     * "a\nb" is written as "a__LINE_SEPARATOR__b".
     */
    private String lineSeparator = "__LINE_SEPARATOR__";
    private String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
    /**
     * Checked before every parse, so this token reads back as null whatever the target type is.
     */
    private String nullToken = "__NULL__";
    private String trueToken = "1";
    private String falseToken = "0";

    private SimpleDateFormat dateFormat;

    public ValueCodec() {
        dateFormat = new SimpleDateFormat(dateFormatPattern);
        // Fixing UTC makes the text independent of the device time zone; for example the epoch
        // formats as 1970-01-01 00:00:00.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Only the exact true token gives TRUE; any other text that is not the null token parses as
     * FALSE.
     */
    public Boolean parseBoolean(String value) {
        if(value.equals(nullToken)) {
            return null;
        } else if(value.equals(trueToken))
        {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public Date parseDate(String value) {
        if(value.equals(nullToken)) {
            return null;
        } else {
            try {
                // A failed parse is rethrown unchecked with the value and the pattern attached.
                return dateFormat.parse(value);
            } catch (ParseException e) {
                String message = "Error parsing a date value";
                message += "\nValue to parse: " + value;
                message += "\nDate format: " + dateFormatPattern;
                throw new AppException(message, e);
            }
        }
    }

    public Double parseDouble(String value) {
        if(value.equals(nullToken)) {
            return null;
        } else {
            // Text that is not a number throws NumberFormatException from Double.parseDouble.
            return Double.parseDouble(value);
        }
    }

    public Integer parseInteger(String value) {
        if(value.equals(nullToken)) {
            return null;
        } else {
            return Integer.parseInt(value);
        }
    }

    public Long parseLong(String value) {
        if(value.equals(nullToken)) {
            return null;
        } else {
            return Long.parseLong(value);
        }
    }

    public String parseString(String value) {
        if(value.equals(nullToken)) {
            return null;
        } else {
            // Reverses formatString by turning each separator token back into a newline.
            return StringUtil.replace(lineSeparator, "\n", value);
        }
    }

    public String formatBoolean(Boolean value) {
        if(value == null) {
            return nullToken;
        } else if(value) {
            return trueToken;
        } else {
            return falseToken;
        }
    }

    public String formatDouble(Double value) {
        if(value == null) {
            return nullToken;
        } else {
            // Double.toString gives text such as "1.5" or "1.0E10", which Double.parseDouble reads
            // back to the same value.
            return Double.toString(value);
        }
    }

    public String formatInteger(Integer value) {
        if(value == null) {
            return nullToken;
        } else {
            return Integer.toString(value);
        }
    }

    public String formatLong(Long value) {
        if(value == null) {
            return nullToken;
        } else {
            return Long.toString(value);
        }
    }

    public String formatString(String value) {
        if(value == null) {
            return nullToken;
        } else {
            return StringUtil.replace("\n", lineSeparator, value);
        }
    }

    public String formatDate(Date value) {
        if(value == null) {
            return nullToken;
        } else {
            return dateFormat.format(value);
        }
    }

}
