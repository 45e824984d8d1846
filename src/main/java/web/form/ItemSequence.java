/*
 * Appends string-keyed maps to a list in order and reads them by index; get throws
 * IndexOutOfBoundsException outside zero to size minus one.
 */
package web.form;

import app.collection.StringKeyMap;
import java.util.ArrayList;

// List of associative arrays
// 关联数组列表
public class ItemSequence {
    private ArrayList
        <StringKeyMap<Object>> items =
        new ArrayList<StringKeyMap<Object>>();
    
    public void add(StringKeyMap<Object> item) {
        items.add(item);
    }
    
    public StringKeyMap<Object> get(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }
}
