// Stand-in for the platform: the type of a main entity; one shared instance per entity name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private MainEntityType(String name) {
        super(name);
    }

    public static MainEntityType of(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }
}
