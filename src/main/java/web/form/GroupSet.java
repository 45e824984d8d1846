/*
 * Pairs a group name with a map of component specs by key; getItems hands out the held map itself,
 * so additions through it change this group.
 */
package web.form;

import app.collection.StringKeyMap;

public class GroupSet {
    private String name = "";
    private StringKeyMap<ComponentSpec> items = new StringKeyMap<ComponentSpec>();

    public StringKeyMap<ComponentSpec> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public void setItems(StringKeyMap<ComponentSpec> items) {
        this.items = items;
    }
 
    public void setName(String name) {
        this.name = name;
    }
}
