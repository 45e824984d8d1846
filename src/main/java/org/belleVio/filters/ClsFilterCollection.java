/*
 * An ordered collection of filters that is itself a StringKeyMap keyed by insertion position. Each
 * add method builds a filter through the matching ClsFilter factory, passing the collection's
 * filter name, stores it under the next key and returns it for further setup. load, save,
 * setDefaultClientValues and update pass the same call on to every filter.
 */
package org.belleVio.filters;

import app.collection.StringKeyMap;

public class ClsFilterCollection extends StringKeyMap<ClsFilter> {

    private String strFilterName;
    
    public ClsFilterCollection(String strFilterName){
        this.strFilterName = strFilterName;
    }
    
    public ClsFilter addDate(String label, String componentName) {
        ClsFilter filter = ClsFilter.objCreateDate(label, componentName, strFilterName);
        // The key is the size before adding, so the filters land under "0", "1", "2" in the order
        // they are added.
        this.add(Integer.toString(this.size()), filter);
        return filter;
    }

    public ClsFilter addEnumerable(String label, String componentName, Object[] labelValues) {
        ClsFilter filter = ClsFilter.objCreateEnumerable(label, componentName, labelValues, strFilterName);
        this.add(Integer.toString(this.size()), filter);
        return filter;
    }

    public ClsFilter addForeign(String label, String componentName) {
        ClsFilter filter = ClsFilter.objCreateForeign(label, componentName, strFilterName);
        this.add(Integer.toString(this.size()), filter);
        return filter;
    }

    public ClsFilter addSimple(String label, String componentName) {
        ClsFilter filter = ClsFilter.objCreateSimple(label, componentName, strFilterName);
        this.add(Integer.toString(this.size()), filter);
        return filter;
    }

    public void load() {
        for (ClsFilter filter : this.values()) {
            filter.load();
        }
    }

    public void save() {
        for (ClsFilter filter : this.values()) {
            filter.save();
        }
    }

    /**
     * Writes each filter's held values into the output form through ClsFilter.set.
     */
    public void setDefaultClientValues() {
        for (ClsFilter filter : this.values()) {
            filter.set();
        }
    }

    public void update() {
        for (ClsFilter filter : this.values()) {
            filter.update();
        }
    }
}
