package web.form;

import app.collection.StringKeyMap;
import app.error.NetworkException;
import java.util.ArrayList;

// ! List of items with an optional selected value.
// ! 带有可选选中值的项目列表。
public class OptionList {
    /**
     * Public and mutable; items keep insertion order, and getItem indexes follow it.
     */
    public ArrayList<OptionItem> items = new ArrayList<OptionItem>();
    public Object selectedValue; // Optional
    /**
     * Starts null; isSelectedItem compares it against an item's attributes, so clearDataSet
     * changes which items match.
     */
    public StringKeyMap<Object> dataSet;

    public OptionItem addItem(Object value, String label) {
        return addKeyedItem(value, label, null);
    }

    public OptionItem addKeyedItem(Object value,
                                   String label,
                                   String key) {
        OptionItem item = new OptionItem();
        item.value = value;
        item.label = label;
        item.key = key;
        items.add(item);
        return item;
    }

    public boolean isSelectedItem(OptionItem item) {
        // Selection needs both the value and the attribute map to match, not the value alone.
        if(item.matches(selectedValue, dataSet)) return true;
        return false;
    }

    public void clearDataSet() {
        dataSet = new StringKeyMap<Object>();
    }

    public int getItemCount() {
        return items.size();
    }

    public OptionItem getItem(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getItemCount() - 1.
        return items.get(index);
    }

    // ! Returns the item whose value equals the selected value.
    // With no selected value, returns the item with a null value, or null.
    // Throws when a non-null selected value matches no item.
    public OptionItem findSelectedItem() {
        if(selectedValue == null) {
            for(int i = 0; i < items.size(); i += 1) {
                OptionItem item = items.get(i);
                if(item.value == null) return item;
            }
            return null;
        }
        else {
            // The first item with an equal value wins when values repeat; items with null values
            // are skipped here.
            for(int i = 0; i < items.size(); i += 1) {
                OptionItem item = items.get(i);
                Object value = item.value;
                if(value != null && value.equals(selectedValue)) return item;
            }
        }
        
        // Reached only with a non-null selected value, so toString below cannot hit null.
        String msg = "The selected value does not match any data set item";
        msg += "\nSelected value: " + selectedValue.toString();
        throw new NetworkException(msg);
    }
}
