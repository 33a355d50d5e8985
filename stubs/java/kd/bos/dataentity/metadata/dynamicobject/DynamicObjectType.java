// Stand-in for the platform: a named entity type whose properties are declared when first set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Null when the property was never set; a dotted path walks entry types. */
    public DynamicProperty getProperty(String name) {
        String key = name.toLowerCase();
        int dot = key.indexOf('.');
        if (dot > 0 && entryTypes.containsKey(key.substring(0, dot))) {
            return entryTypes.get(key.substring(0, dot)).getProperty(key.substring(dot + 1));
        }
        return properties.get(key);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public synchronized DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName.toLowerCase(), DynamicObjectType::new);
    }

    public synchronized void declare(String propName, Object value) {
        properties.computeIfAbsent(propName.toLowerCase(),
                key -> value instanceof DynamicObject ? new BasedataProp(key) : new DynamicProperty(key));
    }
}
